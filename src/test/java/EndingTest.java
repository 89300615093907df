/*
 * Finishes level 32 by leaving one section to claim, then follows the ending through states 14 and
 * 15. In them the camera rises past the map and bursts appear on screen, and fire then leads on to
 * the high-score check or the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void finishingTheLastLevelPlaysTheEndingAndThenTheHighScoreCheck() {
        GameHost.playLevel(32);
        // one section left: the next step claims it
        GameCanvas.sectionsLeft = 1;
        // A step left claims a section, which with sectionsLeft at 1 is the last one.
        GameHost.tap(GameHost.LEFT);
        GameHost.waitState(14);
        int cameraY = GameCanvas.cameraY;
        GameHost.waitState(15);
        assertTrue(GameCanvas.cameraY > cameraY);
        assertTrue(GameCanvas.cameraY > GameCanvas.mapHeight);
        Sprite burst = GameHost.canvas.goalActor;
        GameHost.waitFor("a burst", () -> burst.active);
        // Each burst must lie at least 20 px inside every edge of the visible screen, measured
        // from the camera position.
        assertTrue(burst.prevX >= GameCanvas.cameraX + 20
                && burst.prevX < GameCanvas.cameraX + GameCanvas.screenWidth - 20);
        assertTrue(burst.prevY >= GameCanvas.cameraY + 20
                && burst.prevY < GameCanvas.cameraY + GameCanvas.screenHeight - 20);
        GameHost.steps(10);
        // Ten steps on, the state is still 15, so the ending waits here for fire.
        assertEquals(15, GameCanvas.state);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitFor("the high-score check", () -> GameCanvas.state == 220
                || GameCanvas.state == 70 && GameCanvas.menuMode == 0 && GameCanvas.lines.size() == 6);
        // levelIndex stays 31, the last level, after the ending.
        assertEquals(31, GameHost.canvas.levelIndex);
    }
}
