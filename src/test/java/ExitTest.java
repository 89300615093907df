/*
 * Calls the MIDlet's end-ad exit directly, then checks that the game thread and canvas are
 * dropped, the MIDlet is no longer current and the record store is closed.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitPathStopsTheGameClosesTheStoreAndEndsTheMidlet() {
        GameCanvas canvas = GameHost.start();
        GameHost.miner.showEndAd();
        // run ends once gameThread is no longer its own thread
        assertNull(canvas.gameThread);
        assertNull(GameHost.miner.canvas);
        assertNotSame(GameHost.miner, MIDletBridge.getCurrentMIDlet());
        // getNumRecords throws RecordStoreNotOpenException on a closed store, so reaching fail
        // means it was left open.
        try {
            GameCanvas.recordStore.getNumRecords();
            fail("the record store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
