import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostStartsMinerAndTheStartAdHandsOverToTheGame() {
        GameCanvas canvas = GameHost.start();
        assertTrue(VservManager.startMainApp);
        assertTrue(GameHost.miner.started);
        assertSame(canvas, Display.getDisplay(GameHost.miner).getCurrent());
        assertNotNull(canvas.gameThread);
        GameHost.waitFor("the game thread to run", () -> canvas.gameThread.isAlive());
    }
}
