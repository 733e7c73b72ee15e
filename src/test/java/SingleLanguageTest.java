import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start and language in a single-language build (NGTag-Single-Language): no language menu, the tagged
 * language's texts on the sound question and the help screen, and that language kept in NT6.
 */
public class SingleLanguageTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void theTaggedLanguageIsUsedAndKept() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        Phone.tag("NGTag-Single-Language: FRA");
        Phone.start("--rms", "file");
        Phone.waitForScreen(2, 0);
        assertEquals("Activer le son ?", Phone.call("GameView", "getText", 0));
        Phone.choose(0);
        Phone.waitForState(3);
        Phone.press('5');
        Phone.waitForScreen(4, 1);
        Phone.choose(2);
        Phone.waitForScreen(4, 2);
        String text = Phone.get("GameMenu", "itemTextList").toString();
        assertTrue(text, text.startsWith("[Choisissez"));
        assertEquals("next start: state 2, language 1, sound true", Phone.nextStart());
    }
}
