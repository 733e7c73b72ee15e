import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The start under the JAD's demo tag: the reduced main menu keeps only options and exit (GameMenu.setItems). */
public class MenuTagsTest {
    @Test
    public void demoModeReducesTheMainMenu() throws Exception {
        Phone.startWith("NGTag-Demo-Mode: Y");
        Phone.toMainMenu();
        assertEquals(2, Phone.num("GameMenu", "itemCount"));
        short[] rows = (short[]) Phone.get("GameMenu", "itemData");
        assertArrayEquals(new short[] {3, 243, 100, 9, 111, 100}, java.util.Arrays.copyOf(rows, 6));
        Phone.choose(1);
        Phone.waitFor("the game loop to end", () -> !Phone.flag("GameView", "running"), 5000);
    }
}
