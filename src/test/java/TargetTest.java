import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The target game (state 17): the instructions, six taps that spend the six lives, the results page, back to the main menu. */
public class TargetTest {
    @Test
    public void targetIsPlayedToItsResults() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        long start = System.currentTimeMillis(), end = start + 60000;
        Phone.playGame(3, 17, 0);

        // Untapped, the indicator rests 1200 ms on side 1 and 400 ms on sides 0 and 2.
        assertTrue(rest(true) > 900);
        assertTrue(rest(false) < 700);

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

        // On a path whose last point is not its first, the marker goes from the last point back to the first.
        Class<?> mover = Phone.get("App", "canvas").getClass().getClassLoader().loadClass("PathMover");
        mover.getMethod("start", short[][].class, int.class, byte.class).invoke(null, new short[][] {{0, 0}, {10, 0}, {10, 10}}, 1, (byte) 0);
        boolean first = false;
        for (int i = 0; i < 30 && !first; i++) {
            Phone.call("PathMover", "step");
            first = Phone.num("PathMover", "x") == 0 && Phone.num("PathMover", "y") == 0;
        }
        assertTrue("at " + Phone.num("PathMover", "x") + "," + Phone.num("PathMover", "y"), first);
    }

    /** How long the indicator rests on side 1 (middle) or on side 0 or 2, from the step onto it. */
    private static long rest(boolean middle) {
        Phone.waitFor("a step off", () -> (Phone.num("DialView", "side") == 1) != middle, 5000);
        Phone.waitFor("a step on", () -> (Phone.num("DialView", "side") == 1) == middle, 5000);
        long start = System.currentTimeMillis();
        Phone.waitFor("a step off", () -> (Phone.num("DialView", "side") == 1) != middle, 5000);
        return System.currentTimeMillis() - start;
    }
}
