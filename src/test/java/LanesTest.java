import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The lanes game (state 13): the instructions, each lane tapped up to the top line and locked, the results page, back to the main menu. */
public class LanesTest {
    @Test
    public void lanesArePlayedToTheirResults() {
        Phone.start();
        Phone.toMainMenu();
        long start = System.currentTimeMillis(), end = start + 90000;
        Phone.playGame(2, 13, 5);

        // Each tap of '5' (block 4) lifts the selected lane 13 units, and a lane falls back when taps stop for a few frames,
        // so '5' is tapped every other frame, faster than Phone.press can. A tap on a lane at the top line locks it and
        // selects the next; the round ends when every lane is locked (4) or, tapped too fast too long, finished (6).
        while (Phone.num("Battlefield", "state") == 0) { // 1: the round is ending; a tap then would skip the results page
            if (System.currentTimeMillis() > end) {
                fail("the lanes game did not end; lane offsets " + java.util.Arrays.toString((int[]) Phone.get("Battlefield", "laneOffset")));
            }
            Phone.tap('5');
            Phone.pause(45);
        }
        Phone.waitForResults();
        long played = System.currentTimeMillis() - start;
        assertEquals(13, Phone.num("GameMenu", "savedState"));
        for (byte action : (byte[]) Phone.get("Battlefield", "laneAction")) {
            assertTrue("lane action " + action, action == 4 || action == 6);
        }
        // The results page shows Battlefield.score (a third off per finished lane, in %) and Battlefield.lastTickTime (ms played).
        assertEquals((3 - Phone.num("Battlefield", "kills")) * 100 / 3, Phone.num("Battlefield", "score"));
        long time = ((Long) Phone.get("Battlefield", "lastTickTime")).longValue();
        assertTrue("time played " + time + " ms of " + played, time > 1000 && time <= played);

        Phone.press('5');
        Phone.waitForScreen(4, 1);
    }
}
