import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Start and sound on a phone without sound (Glu-No-Sound): no sound question, and options hide the
 * sound row, so select on the first row they show opens the language list (GameMenu.handleNavigation).
 */
public class NoSoundTest {
    @Test
    public void noSoundSkipsTheQuestionAndHidesTheSoundRow() throws Exception {
        Phone.startWith("Glu-No-Sound: true");
        Phone.waitForScreen(1, 9);
        Phone.choose(0);
        Phone.waitFor("the vendor splash", () -> Phone.num("GameMenu", "currentRenderState") == 28, 5000);
        Phone.waitForState(3);
        Phone.press('5');
        Phone.waitForScreen(4, 1);
        Phone.choose(1);
        Phone.waitForScreen(4, 4);
        assertEquals(0, Phone.row());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 10);
        assertEquals(0, Phone.row());
    }
}
