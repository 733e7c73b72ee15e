import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The board game (state 19): the instructions, six slots judged with '5' on the sweeping meter, the results page, back to the main menu. */
public class BoardTest {
    @Test
    public void boardIsPlayedToItsResults() {
        Phone.start();
        Phone.toMainMenu();
        Phone.playGame(4, 19, 3);

        // The meter runs while the picked slot is in state 1; '5' (block 4) inside the green zone completes it.
        long end = System.currentTimeMillis() + 60000;
        while (Phone.state() == 19) {
            if (System.currentTimeMillis() > end) {
                fail("the board game did not end");
            }
            int slot = Phone.num("StageScreenD", "selectedSlot");
            int needle = Phone.num("StageScreenD", "needlePos");
            if (slot >= 0 && ((byte[]) Phone.get("StageScreenD", "slotStates"))[slot] == 1
                    && needle >= Phone.num("StageScreenD", "zoneLow") - 1 && needle <= Phone.num("StageScreenD", "zoneHigh")) {
                Phone.press('5');
            } else {
                Phone.pause(2);
            }
        }
        Phone.waitForResults();
        int completed = Phone.num("StageScreenD", "completedCount");
        assertEquals(6, completed + Phone.num("StageScreenD", "brokenCount"));
        assertTrue("slots completed: " + completed, completed > 0);
        assertEquals(completed * 100 / 6, Phone.num("StageScreenD", "completionPercent"));
        assertTrue(Phone.num("StageScreenD", "startTimeMillis") > 0);

        Phone.press('5');
        Phone.waitForScreen(4, 1);
    }
}
