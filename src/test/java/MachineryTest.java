/*
 * Rides the level machinery on levels 7 to 11 and checks where the player ends up: a lift, moving
 * platforms, a crusher, slides and a tube. first picks an object by its kind from
 * GameCanvas.objects. carriedToTheEnd waits for a carrier to turn at one end and checks that the
 * player stays on it, unmoved, during the pause there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineryTest {

    /**
     * Returns the first object of this kind in array order, and fails the test if no object has
     * that kind.
     */
    static MovingSprite first(int kind) {
        for (MovingSprite object : GameCanvas.objects) {
            if (object.kind == kind) {
                return object;
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    /** Waits until the carrier has reached its far end with the player, then checks that it pauses there. */
    static void carriedToTheEnd(Sprite player, MovingSprite carrier) {
        // The far end is recognised by the velocity flipping sign while pauseTimer runs; e.g. a
        // carrier moving at -2 is at its end once it reads 2 with a pause.
        int velocity = carrier.velocity;
        GameHost.waitFor("the ride", () -> carrier.velocity == -velocity && carrier.pauseTimer > 0);
        assertSame(carrier, player.standingOn);
        int x = player.prevX;
        int y = player.prevY;
        // Five steps later the pause must still be running, with the player still on the carrier
        // at the same x and y.
        GameHost.steps(5);
        assertTrue(carrier.pauseTimer > 0);
        assertEquals(y, player.prevY);
        assertEquals(x, player.prevX);
        assertSame(carrier, player.standingOn);
    }

    @Test
    public void aLiftCarriesThePlayerAndPausesAtItsEnds() {
        // level 7: a lift at x 106 between the floor at y 200 and the floor at y 136
        Sprite player = GameHost.playLevel(7);
        // The first object of kind 6 is taken as the lift named in the comment above.
        MovingSprite lift = first(6);
        GameHost.walkTo(100);
        GameHost.waitFor("the lift", () -> player.standingOn == lift);
        // Waits until the lift is moving up (negative velocity) with no pause running, so the
        // check below sees the player riding it.
        GameHost.waitFor("the lift going up", () -> lift.velocity < 0 && lift.pauseTimer == 0);
        // A rider on the lift stands six pixels above the lift's posY, both while moving and at
        // its end.
        assertEquals(lift.posY - 6, player.prevY);
        carriedToTheEnd(player, lift);
        assertEquals(lift.posY - 6, player.prevY);
        // y grows downward, so a y below 140 shows the lift has carried the player up to the upper
        // floor at 136.
        assertTrue(player.prevY < 140);
        GameHost.walkTo(132);
        assertEquals(136, player.prevY);
        // Kind 0 is a plain floor, the same test that GameHost.climbTo uses.
        assertEquals(0, player.standingOn.kind);
    }

    @Test
    public void movingPlatformsCarryThePlayerUpAndAcrossAndPauseAtTheirEnds() {
        // level 8: a platform at x 136 between y 116 and 200, one at y 60 between x 76 and 116
        Sprite player = GameHost.playLevel(8);
        // Fixed slots 1 and 5 are taken as the vertical and the horizontal platform described
        // above.
        MovingSprite up = GameCanvas.objects[1];
        MovingSprite across = GameCanvas.objects[5];
        GameHost.walkTo(116);
        // Waiting at x 116 until the platform rests at y 200, level with the floor, lets the walk
        // to x 124 step onto it.
        GameHost.waitFor("the platform at the bottom", () -> up.posY == 200);
        GameHost.walkTo(124);
        assertSame(up, player.standingOn);
        GameHost.waitFor("the platform going up", () -> up.velocity < 0 && up.pauseTimer == 0);
        carriedToTheEnd(player, up);
        // A platform rider stands at the platform's posY itself, unlike the lift's offset of 6.
        assertEquals(up.posY, player.prevY);
        assertEquals(116, player.prevY);
        GameHost.walkTo(100);
        // At x 100, off the platform, the player stands at y 120, four pixels lower than the
        // platform's top at 116.
        assertEquals(120, player.prevY);
        GameHost.walkTo(40);
        GameHost.climbTo(GameHost.UP, 60);
        GameHost.walkTo(52);
        // Boarding waits until the platform rests at its left end, x 76, with more than 20 of its
        // pauseTimer left, so the player has time to step on.
        GameHost.waitFor("the platform at the left", () -> across.posX == 76 && across.pauseTimer > 20);
        GameHost.walkTo(64);
        assertSame(across, player.standingOn);
        // The player's offset from posX must be kept along the ride: with the platform at 116, the
        // player ends at 116 + offset.
        int offset = player.prevX - across.posX;
        carriedToTheEnd(player, across);
        assertEquals(116, across.posX);
        assertEquals(116 + offset, player.prevX);
        assertEquals(60, player.prevY);
    }

    @Test
    public void aCrusherBlocksAPlayerWalkingIntoItAndKillsOneBeneathItAsItFalls() {
        // level 9: a crusher at x 96 falls onto the floor at y 200
        Sprite player = GameHost.playLevel(9);
        // Slot 3 of level 9's objects is taken as the crusher.
        MovingSprite crusher = GameCanvas.objects[3];
        GameHost.walkTo(60);
        // posY of 196 or more counts as down on the floor at y 200.
        GameHost.waitFor("the crusher down", () -> crusher.posY >= 196);
        int x = player.prevX;
        // Holding right for two steps next to the lowered crusher must leave x unchanged.
        GameHost.hold(GameHost.RIGHT, 2);
        assertEquals("blocked", x, player.prevX);
        // Once the crusher is rising and above y 150, the walk to x 96 ends beneath it.
        GameHost.waitFor("the crusher up", () -> crusher.velocity < 0 && crusher.posY < 150);
        GameHost.walkTo(96);
        assertEquals(3, GameHost.canvas.lives);
        // The crusher is falling when state 30 is reached, and the life is gone by state 31,
        // leaving 2 of 3.
        GameHost.waitState(30);
        assertTrue(crusher.velocity > 0);
        GameHost.waitState(31);
        assertEquals(2, GameHost.canvas.lives);
    }

    @Test
    public void slidesCarryThePlayerDownClaimingTheFloorsTheyPassAndDropThemAtTheEnd() {
        // level 10: the floor at y 80 ends in a slide to the right, down to the floor at y 120;
        // from there a slide to the left passes the floor at y 160 and ends on the floor at y 200
        Sprite player = GameHost.playLevel(10);
        // Slot 4 is taken as the floor at y 160; the second slide passes over its third segment.
        MovingSprite crossed = GameCanvas.objects[4];
        GameHost.walkTo(46);
        GameHost.climbTo(GameHost.UP, 160);
        GameHost.walkTo(56);
        GameHost.climbTo(GameHost.UP, 80);
        // segmentFlags[2] is false before the ride, so it can only become true from the slide
        // passing.
        assertFalse(crossed.segmentFlags[2]);
        GameHost.canvas.keyPressed(GameHost.RIGHT);
        // Kind 4 marks a slide, and jumpState reads 4 while the player rides it.
        GameHost.waitFor("the slide", () -> player.standingOn != null && player.standingOn.kind == 4);
        GameHost.canvas.keyReleased(GameHost.RIGHT);
        assertEquals(4, player.jumpState);
        int y = player.prevY;
        GameHost.waitFor("the slide down", () -> player.prevY > y);
        // The first slide drops at 45 degrees from (116, 80): y grows as much as x, e.g. x 136
        // gives y 100.
        assertEquals(player.prevX - 116, player.prevY - 80);
        GameHost.waitFor("the end of the slide", () -> player.standingOn != null && player.standingOn.kind == 0);
        // It ends on the floor at (156, 120), 40 px right of and 40 px below its start.
        assertEquals(156, player.prevX);
        assertEquals(120, player.prevY);
        GameHost.canvas.keyPressed(GameHost.LEFT);
        GameHost.waitFor("the second slide", () -> player.standingOn != null && player.standingOn.kind == 4);
        GameHost.canvas.keyReleased(GameHost.LEFT);
        GameHost.waitFor("the end of the slide", () -> player.standingOn != null && player.standingOn.kind == 0);
        assertTrue("the floor at y 160 is claimed in passing", crossed.segmentFlags[2]);
        assertEquals(36, player.prevX);
        assertEquals(200, player.prevY);
        // Landing at the end of a slide sets jumpState back to -1.
        assertEquals(-1, player.jumpState);
    }

    @Test
    public void aTubeTakesThePlayerUpAlongItsRailAndOutAtItsEnd() {
        // level 11: a tube from (136, 192) over the rail to (36, 120)
        Sprite player = GameHost.playLevel(11);
        // At x 136, up enters the tube (kind 3) at its lower end without changing x.
        GameHost.walkTo(136);
        GameHost.canvas.keyPressed(GameHost.UP);
        GameHost.waitFor("the tube", () -> player.standingOn != null && player.standingOn.kind == 3);
        GameHost.canvas.keyReleased(GameHost.UP);
        assertEquals(136, player.prevX);
        // jumpState 1 marks the rail, along which y stays 96 while x falls below 100; the tube
        // then lets the player out at (36, 120).
        GameHost.waitFor("the rail", () -> player.jumpState == 1);
        assertEquals(96, player.prevY);
        GameHost.waitFor("the way along", () -> player.prevX < 100);
        assertEquals(96, player.prevY);
        GameHost.waitFor("the way out", () -> player.standingOn != null && player.standingOn.kind == 0);
        assertEquals(36, player.prevX);
        assertEquals(120, player.prevY);
    }
}
