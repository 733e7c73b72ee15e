import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** A language chosen from options changes the texts, is kept in NT6 and used at the next start. */
public class LanguageTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void languageFromOptionsChangesTheTextsAndIsKept() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Object options = Phone.call("GameView", "getText", 3);
        Phone.choose(1);
        Phone.waitForScreen(4, 4);
        Phone.choose(1);
        Phone.waitForScreen(4, 10);
        Phone.choose(3);
        Phone.waitForScreen(4, 4);
        assertEquals(3, Phone.num("GameMenu", "languageIndex"));
        assertNotEquals(options, Phone.call("GameView", "getText", 3));
        assertEquals("next start: state 2, language 3, sound true", Phone.nextStart());
    }
}
