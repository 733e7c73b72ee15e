import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

/** Exit from the main menu ends the game loop and the MIDlet. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheGame() {
        Phone.start();
        Object game = MIDletBridge.getCurrentMIDlet();
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitFor("the game loop to end", () -> !Phone.flag("GameView", "running"), 5000);
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        assertFalse(Phone.flag("GameView", "running"));
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
