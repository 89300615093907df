/*
 * Checks that Choose level lists the reached levels newest first and that picking one starts
 * afresh, with the lives and score left by an earlier game reset to 3 and 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChooseLevelTest {

    @Test
    public void chooseLevelListsTheReachedLevelsNewestFirstAndStartsAFreshGame() {
        GameHost.newGame();
        GameCanvas.score = 999;
        GameHost.canvas.lives = 1;
        // storeLevelReached(4) marks level 5 as reached, so the list holds five rows with
        // "5.Power" on top.
        GameHost.canvas.storeLevelReached(4);
        GameHost.toMainMenu();
        GameHost.openLevelList();
        assertEquals(5, GameCanvas.lines.size());
        assertEquals("5.Power", GameHost.row(0));
        assertEquals("1.First Steps", GameHost.row(4));
        // Two steps down from row 0 ("5.Power") select level 3, whose levelIndex is 2 because
        // indexes count from 0.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitForPlay();
        assertEquals(2, GameHost.canvas.levelIndex);
        assertEquals(3, GameHost.canvas.lives);
        assertEquals(0, GameCanvas.score);
    }
}
