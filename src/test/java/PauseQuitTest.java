/*
 * Opens the pause menu with the left soft key during play, moves three entries down to quit and
 * selects it. It then checks that the canvas and game thread are dropped and that the MIDlet stops
 * being current.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseQuitTest {

    @Test
    public void quitInThePauseMenuEndsTheMidletThroughTheEndAd() {
        GameHost.newGame();
        GameHost.tap(GameHost.SOFT_LEFT);
        TimeAndPauseTest.waitForPauseMenu();
        for (int i = 0; i < 3; i++) {
            GameHost.tap(GameHost.DOWN);
        }
        GameCanvas canvas = GameHost.canvas;
        canvas.keyPressed(GameHost.FIRE);
        GameHost.waitFor("the end", () -> GameHost.miner.canvas == null);
        assertNull(canvas.gameThread);
        GameHost.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameHost.miner);
    }
}
