import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorsTest {

    static Sprite actor(int index) {
        return GameHost.canvas.actors[index];
    }

    /** Waits for the player's death by touch and checks the burst and the respawn. */
    static void diesByTouchAndComesBack(Sprite player, int lives) {
        GameHost.waitFor("the touch", () -> GameCanvas.state == 3 || GameCanvas.state == 5);
        GameHost.waitState(5);
        Sprite burst = GameHost.canvas.goalActor;
        assertTrue(burst.active);
        assertEquals(player.prevX, burst.prevX);
        assertEquals(player.prevY, burst.prevY);
        assertEquals(lives - 1, GameHost.canvas.lives);
        GameHost.waitState(0);
        assertEquals(player.startX, player.prevX);
        assertEquals(player.startY, player.prevY);
        assertTrue("blinks while invulnerable", GameHost.canvas.invulnFrames > 0);
    }

    @Test
    public void touchingAnEnemyCostsALifeAndLosingTheLastEndsTheGame() {
        // level 3: enemies on the floors at y 140 and 80, a ladder at x 136 from y 200 to 140
        Sprite player = GameHost.playLevel(3);
        GameHost.walkTo(136);
        GameHost.climbTo(GameHost.UP, 140);
        diesByTouchAndComesBack(player, 3);
        GameHost.canvas.lives = 1;
        GameHost.walkTo(136);
        GameHost.climbTo(GameHost.UP, 140);
        GameHost.waitState(50);
        assertEquals(0, GameHost.canvas.lives);
        GameHost.waitState(51);
    }

    @Test
    public void aWatcherStrikesAPlayerWhoStaysNearIt() {
        // level 6: a watcher at x 116 on the floor at y 200
        Sprite player = GameHost.playLevel(6);
        Sprite watcher = actor(0);
        GameHost.walkTo(100);
        GameHost.waitFor("the strike", () -> watcher.frameNo != 2 || GameCanvas.state != 0);
        diesByTouchAndComesBack(player, 3);
    }

    @Test
    public void pickupsGiveALifeAndPointsShownAsARisingFigure() {
        // level 4: 100 at x 76 and 50 at x 116 below; a life at 36, 10 at 76 and 20 at 116 above
        GameHost.playLevel(4);
        assertEquals(0, GameCanvas.score);
        GameHost.walkTo(76);
        assertEquals(100, GameCanvas.score);
        assertFalse(actor(0).active);
        Drifter figure = (Drifter) GameCanvas.effects.lastElement();
        assertEquals(100, figure.points);
        int y = figure.y;
        GameHost.steps(2);
        assertTrue(figure.y < y);
        GameHost.walkTo(136);
        assertEquals(150, GameCanvas.score);
        GameHost.climbTo(GameHost.UP, 120);
        GameHost.walkTo(24);
        assertEquals(180, GameCanvas.score);
        assertEquals(4, GameHost.canvas.lives);
        GameHost.steps(3);
        assertEquals("each is taken once", 180, GameCanvas.score);
    }

    @Test
    public void theStoneIsCarriedAndStopsTheNextEnemyAndThePowerLastsEightSeconds() {
        // level 5: the stone at x 96 below; an enemy at 96 and the power at 76 at y 140
        Sprite player = GameHost.playLevel(5);
        Sprite stone = actor(0);
        Sprite enemy = actor(1);
        Sprite power = actor(2);
        GameHost.walkTo(96);
        assertTrue(stone.dying);
        assertTrue(player.dying);
        GameHost.steps(1);
        assertEquals(player.prevX, stone.prevX);
        assertEquals(player.prevY - 38, stone.prevY);
        GameHost.walkTo(136);
        GameHost.climbTo(GameHost.UP, 140);
        // the burst is the last thing the stop sets, after the slot, the flag and the points
        GameHost.waitFor("the burst", () -> GameHost.canvas.goalActor.active);
        assertNull(actor(1));
        assertEquals(25, GameCanvas.score);
        assertEquals(3, GameHost.canvas.lives);
        assertFalse(player.dying);
        GameHost.waitFor("the stone gone", () -> !stone.active);

        // the power: the enemy above is drawn as bonusActor and can be stopped for 25
        GameHost.walkTo(76);
        assertTrue(GameHost.canvas.isHeld);
        assertSame(power, actor(2));
        Sprite upper = actor(3);
        GameHost.screen();
        assertEquals(upper.prevX, GameHost.canvas.bonusActor.prevX);
        assertEquals(upper.prevY, GameHost.canvas.bonusActor.prevY);
        GameHost.walkTo(36);
        GameHost.climbTo(GameHost.UP, 80);
        GameHost.waitFor("the enemy", () -> actor(3) == null);
        assertEquals(50, GameCanvas.score);
        assertEquals(3, GameHost.canvas.lives);
        GameHost.waitFor("the end of the power", () -> !GameHost.canvas.isHeld);
        assertFalse(power.active);
        assertFalse(player.dying);
        assertNull(actor(1));
    }
}
