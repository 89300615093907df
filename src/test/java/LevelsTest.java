/*
 * Loads each of the 32 levels through Choose level and checks that the level index, player,
 * objects, actors, sections and lives are all set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void everyLevelLoadsWhole() {
        // Playing level 32 first stores it as reached, so the list then holds all 32 levels.
        GameHost.playLevel(32);
        check(32);
        for (int n = 1; n < 32; n++) {
            GameHost.toMainMenu();
            GameHost.openLevelList();
            assertEquals(32, GameCanvas.lines.size());
            // the list runs from level 32 down to level 1
            GameCanvas.selectedIndex = 32 - n;
            GameHost.tap(GameHost.FIRE);
            GameHost.waitForPlay();
            check(n);
        }
    }

    /**
     * Checks that every object and actor slot is filled right after loading, that there is at
     * least one section, and that the level starts with three lives.
     */
    static void check(int n) {
        assertEquals(n - 1, GameHost.canvas.levelIndex);
        assertNotNull("level " + n, GameCanvas.player);
        assertTrue("level " + n, GameCanvas.objects.length > 0);
        for (MovingSprite object : GameCanvas.objects) {
            assertNotNull("level " + n, object);
        }
        for (Sprite actor : GameHost.canvas.actors) {
            assertNotNull("level " + n, actor);
        }
        assertTrue("level " + n, GameCanvas.sectionCount > 0);
        assertEquals(3, GameHost.canvas.lives);
    }
}
