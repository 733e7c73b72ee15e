/*
 * Drives a first start with file storage: picks language 0, answers no to sound, then turns sound
 * on from options and checks both the live setting and what the next start reads back.
 */
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/** Sound is turned off at the sound question and on again from options, and kept in NT6. */
public class SoundTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void soundFromTheQuestionAndFromOptionsIsKept() throws Exception {
        // Set before start, so this run stores its settings under the fresh temporary home.
        System.setProperty("user.home", home.getRoot().getPath());
        Phone.start("--rms", "file");
        Phone.waitForScreen(1, 9);
        Phone.choose(0);
        Phone.waitForScreen(2, 0);
        // Row 1 of the sound question is the "off" answer.
        Phone.choose(1);
        Phone.waitForState(3);
        assertEquals(Boolean.FALSE, Phone.call("GameView", "isSoundEnabled"));
        Phone.press('5');
        Phone.waitForScreen(4, 1);
        Phone.choose(1);
        Phone.waitForScreen(4, 4);
        Phone.choose(0);
        assertEquals(Boolean.TRUE, Phone.call("GameView", "isSoundEnabled"));
        assertEquals("next start: state 2, language 0, sound true", Phone.nextStart());
    }
}
