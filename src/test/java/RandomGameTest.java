import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The random game: the mini-game list's last row (action 272) opens one of the five games on its instructions page. */
public class RandomGameTest {
    @Test
    public void randomRowOpensOneOfTheFiveGames() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(4, 11);
        Phone.choose(5);
        Phone.waitFor("a mini-game", () -> Phone.state() != 4, 5000);
        int state = Phone.state();
        // Game state → game id (ItemRenderer.selectedIndex): 10 dive 7, 11 jump 6, 13 lanes 5, 17 target 0, 19 board 3.
        int[] states = {10, 11, 13, 17, 19}, ids = {7, 6, 5, 0, 3};
        int game = java.util.Arrays.binarySearch(states, state);
        assertTrue("state " + state + " is no mini-game", game >= 0);
        Phone.waitForState(state);
        assertFalse(Phone.flag("GameMenu", "stateActive"));
        assertEquals(ids[game], Phone.num("ItemRenderer", "selectedIndex"));
        assertTrue("the instructions are wrapped into lines", ((Vector<?>) Phone.get("GameMenu", "menuItems")).size() > 0);
    }
}
