import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A first start shows the language menu (French chosen here), the sound question, the
 * splash screens, the title and the main menu, in the chosen language.
 */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        // Notify replay on, with a threshold no gap in this test reaches.
        Phone.tag("Glu-Ignore-Notify: true", "Glu-Idle-Threshold: 60000");
        Phone.start();
        Phone.waitForScreen(1, 9);
        Phone.choose(1);
        Phone.waitForScreen(2, 0);
        Phone.choose(0);
        Phone.waitFor("the vendor splash", () -> Phone.num("GameMenu", "currentRenderState") == 28, 5000);
        Phone.waitFor("the game splash", () -> Phone.num("GameMenu", "currentRenderState") == 23, 5000);
        Phone.waitForState(3);
        Phone.press('5');
        Phone.waitForScreen(4, 1);
        assertEquals(1, Phone.num("GameMenu", "languageIndex"));
        assertEquals("Mini-jeux", Phone.call("GameView", "getText", 10));
        assertTrue((Boolean) Phone.call("GameView", "isSoundEnabled"));

        // Paused and resumed twice by the phone, the game keeps one notify watcher.
        for (int i = 0; i < 2; i++) {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().startApp();
        }
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals("App$1")).count());
    }
}
