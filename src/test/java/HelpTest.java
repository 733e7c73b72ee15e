import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The help/about text screen shows the game's version, and back returns to the main menu. */
public class HelpTest {
    @Test
    public void helpShowsTheVersionAndGoesBack() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitForScreen(4, 2);
        String text = Phone.get("GameMenu", "itemTextList").toString();
        assertTrue(text, text.contains("1.0.0"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(4, 1);
    }
}
