/*
 * Picks the main-menu entry at index 5, then checks that the canvas and game thread are dropped
 * and the MIDlet stops being current.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {

    @Test
    public void theLastMainMenuEntryEndsTheMidletThroughTheEndAd() {
        GameCanvas canvas = MenuTest.choose(5);
        GameHost.waitFor("the end", () -> GameHost.miner.canvas == null);
        assertNull(canvas.gameThread);
        GameHost.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameHost.miner);
    }
}
