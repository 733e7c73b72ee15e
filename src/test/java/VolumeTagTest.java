import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Sound under the JAD's volume tag: "N" answers the sound question with off, which is not asked. */
public class VolumeTagTest {
    @Test
    public void volumeTagTurnsSoundOffWithoutTheQuestion() throws Exception {
        Phone.startWith("NGTag-Volume-Control: N");
        Phone.waitForScreen(1, 9);
        Phone.choose(0);
        Phone.waitFor("the vendor splash", () -> Phone.num("GameMenu", "currentRenderState") == 28, 5000);
        assertEquals("the sound question was not opened", 9, Phone.screen());
        assertEquals(Boolean.FALSE, Phone.call("GameView", "isSoundEnabled"));
    }
}
