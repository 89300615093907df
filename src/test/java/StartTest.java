/*
 * Starts the host and checks that the start-ad manager handed over to the game, then waits for the
 * canvas to be current on the display with its game thread running.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostStartsMinerAndTheStartAdHandsOverToTheGame() {
        GameCanvas canvas = GameHost.start();
        assertTrue(VservManager.startMainApp);
        assertTrue(GameHost.miner.started);
        GameHost.waitFor("the canvas on the display", () -> Display.getDisplay(GameHost.miner).getCurrent() == canvas);
        assertNotNull(canvas.gameThread);
        GameHost.waitFor("the game thread to run", () -> canvas.gameThread.isAlive());
    }
}
