import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The dive game (state 10): the instructions, diving down with 8 and shaking off catches with 4/6, the results page, back to the main menu. */
public class DiveTest {
    @Test
    public void diveIsPlayedToItsResults() {
        Phone.start();
        Phone.toMainMenu();
        Phone.playGame(1, 10, 7);

        // Free: hold 8 (block 8) to keep below the ground line, which scrolls the dive down.
        // Caught: press 4 and 6 (blocks 11 and 12) in turn, as StageScreenI.pose asks, to break free.
        long end = System.currentTimeMillis() + 90000;
        while (Phone.state() == 10) {
            if (System.currentTimeMillis() > end) {
                fail("the dive did not end; scrollOffset " + Phone.num("StageScreenI", "scrollOffset"));
            }
            if (Phone.flag("StageScreenI", "carrying")) {
                Phone.press(Phone.num("StageScreenI", "pose") == 11 ? '4' : '6');
            } else {
                Phone.hold('8', 100);
            }
        }
        Phone.waitForResults();
        // Completion is the HUD's place in 70..190 turned into 100..0 %; the dive scrolls 9 units per 400 ms
        // while free, to 127 short of StageScreenI.scrollLimit.
        int percent = Phone.num("StageScreenI", "resultPercent");
        assertTrue("completion " + percent, percent >= 0 && percent <= 100);
        assertEquals(100 - (Phone.num("ScreenUtil", "position") - 70) * 100 / 120, percent);
        assertTrue(Phone.num("StageScreenI", "resultTime") >= (Phone.num("StageScreenI", "scrollLimit") - 127) / 9 * 400);

        Phone.press('5');
        Phone.waitForScreen(4, 1);
    }
}
