/*
 * Checks the game clock and the pause menu. A clock pushed past its limit ends the game. The pause
 * menu, opened by the left soft key or by the host pausing the MIDlet, resumes play, opens help
 * and leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TimeAndPauseTest {

    static void waitForPauseMenu() {
        GameHost.waitFor("the pause menu", () -> GameCanvas.state == 70 && GameCanvas.menuMode == 10
                && GameCanvas.lines.size() == 4);
        assertEquals("Resume", GameHost.row(0));
    }

    @Test
    public void whenTheClockReachesZeroEveryLifeIsLostAndTheGameIsOver() {
        GameHost.newGame();
        // Shifting the start time back 300000 ms, five minutes, runs the clock out without
        // waiting.
        GameCanvas.startTime -= 300000L;
        GameHost.waitState(50);
        assertTrue(GameHost.canvas.lives <= 0);
        GameHost.waitState(51);
        GameHost.waitFor("the main menu", () -> GameCanvas.state == 70 && GameCanvas.menuMode == 0);
    }

    @Test
    public void thePauseMenuResumesWithoutThePausedTimeOpensHelpAndLeavesTheGame() {
        GameHost.newGame();
        GameHost.tap(GameHost.SOFT_LEFT);
        waitForPauseMenu();
        long left = GameHost.canvas.timeLeft;
        GameHost.pause(2500);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitForPlay();
        // After a 2.5 s pause, the time left may fall by at most one, so time spent paused is not
        // counted.
        assertTrue("the paused time is left out", GameHost.canvas.timeLeft >= left - 1);

        // the host's pause opens it too; help returns to it
        MIDletBridge.getMIDletAccess(GameHost.miner).pauseApp();
        waitForPauseMenu();
        // Two steps down and fire choose the third row, which opens help.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("the help page", () -> GameCanvas.menuMode == 1 && !GameCanvas.vertical);
        assertEquals("Help", ((String) GameCanvas.wrappedLines.elementAt(0)).trim());
        GameHost.tap(GameHost.SOFT_RIGHT);
        waitForPauseMenu();

        // main menu leaves the game
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> GameCanvas.menuMode == 0 && GameCanvas.lines.size() == 6);
        assertNull(GameCanvas.player);
        assertEquals(70, GameCanvas.state);
    }
}
