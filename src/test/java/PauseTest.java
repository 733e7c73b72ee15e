import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pause key during a game (target) opens the pause popup, whose rows resume, restart and quit to the main menu. */
public class PauseTest {
    @Test
    public void pausePopupResumesRestartsAndQuits() {
        Phone.start();
        Phone.toMainMenu();
        Phone.playGame(3, 17, 0);
        assertEquals("the press that starts play is no tap", 6, Phone.num("DialView", "lives"));

        // Pause popup (screen 5): 0 resume 16512, 1 sound, 2 restart 16554, 3 quit 16553; its rows act on select (block 14).
        pause();
        Phone.choose(0);
        Phone.waitForState(17);
        assertTrue("resumed into play, not the intro", Phone.flag("GameMenu", "stateActive"));
        assertEquals(6, Phone.num("DialView", "lives"));

        Phone.waitFor("the marker to run", () -> Phone.num("DialView", "state") == 0, 5000);
        Phone.press('5'); // spends a life, which the restart gives back
        assertEquals(5, Phone.num("DialView", "lives"));
        pause();
        Phone.choose(2);
        Phone.waitForState(17);
        assertFalse("restarted on the instructions page", Phone.flag("GameMenu", "stateActive"));
        assertEquals(6, Phone.num("DialView", "lives"));
        assertEquals(0, Phone.num("ItemRenderer", "selectedIndex"));

        Phone.press('5');
        assertTrue(Phone.flag("GameMenu", "stateActive"));
        pause();
        Phone.choose(3);
        Phone.waitForScreen(4, 1);
        assertEquals(-1, Phone.num("ItemRenderer", "selectedIndex"));
    }

    /** The pause key (right soft, block 6) opens the popup on its first row, keeping the game to come back to. */
    private static void pause() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 5);
        assertEquals(0, Phone.row());
        assertEquals(17, Phone.num("GameMenu", "savedState"));
    }
}
