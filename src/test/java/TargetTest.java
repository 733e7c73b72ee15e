import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 4, target (state 17): the instructions, six taps that spend the six lives, the results page, back to the main menu. */
public class TargetTest {
    @Test
    public void targetIsPlayedToItsResults() {
        Phone.start();
        Phone.toMainMenu();
        long start = System.currentTimeMillis(), end = start + 60000;
        Phone.playGame(3, 17, 0);

        // A tap counts only while the marker runs (DialView.state 0); hit or miss, each costs one of the six lives.
        while (Phone.state() == 17) {
            if (System.currentTimeMillis() > end) {
                fail("the target game did not end; lives " + Phone.num("DialView", "lives"));
            }
            if (Phone.num("DialView", "mode") == 0 && Phone.num("DialView", "state") == 0) {
                Phone.press('5');
            } else {
                Phone.pause(10);
            }
        }
        Phone.waitForResults();
        long played = System.currentTimeMillis() - start;
        assertEquals(17, Phone.num("GameMenu", "savedState"));
        assertEquals(0, Phone.num("DialView", "lives"));
        // The results page shows DialView.score (hits out of six, in %) and DialView.startTime (ms played).
        assertEquals(Phone.num("DialView", "hits") * 100 / 6, Phone.num("DialView", "score"));
        long time = ((Long) Phone.get("DialView", "startTime")).longValue();
        assertTrue("time played " + time + " ms of " + played, time > 1000 && time <= played);

        Phone.press('5');
        Phone.waitForScreen(4, 1);
    }
}
