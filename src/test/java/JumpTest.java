import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The jump game (state 11): the instructions, eighteen prompted keys answered in time, the results page, back to the main menu. */
public class JumpTest {
    @Test
    public void jumpIsPlayedToItsResults() {
        Phone.start();
        Phone.toMainMenu();
        Phone.playGame(0, 11, 6);

        // Each stage waits (phase 1 or 2) for the key shown beside it: 4, 6, 2 or 8 by TrackView.side.
        char[] keys = {'4', '6', '2', '8'};
        long end = System.currentTimeMillis() + 60000;
        while (Phone.state() == 11) {
            if (System.currentTimeMillis() > end) {
                fail("the jump game did not end; stage " + Phone.num("TrackView", "stage"));
            }
            int phase = Phone.num("TrackView", "phase");
            if (phase == 1 || phase == 2) {
                Phone.press(keys[Phone.num("TrackView", "side")]);
            } else {
                Phone.pause(10);
            }
        }
        Phone.waitForResults();
        assertEquals(19, Phone.num("TrackView", "stage"));
        assertEquals("every pair of stages answered", 100, Phone.num("TrackView", "score"));
        assertTrue(Phone.num("TrackView", "phaseStart") > 0);

        Phone.press('5');
        Phone.waitForScreen(4, 1);
    }
}
