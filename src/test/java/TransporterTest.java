/*
 * Loads level 13 and checks that its three transporters form a ring linked in file order. It then
 * walks onto the first one and presses up, following the states from leaving, through the camera
 * pan, to landing on the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Level 13: a ring of transporters at (136, 200), (216, 200) and (316, 120) on a 352 px wide map. */
public class TransporterTest {

    @Test
    public void aLevelWithATransporterRingLoadsWholeAndTheRingRunsInFileOrder() {
        Sprite player = GameHost.playLevel(13);
        assertEquals(6, GameCanvas.objects.length);
        List<MovingSprite> ring = new ArrayList<MovingSprite>();
        for (MovingSprite object : GameCanvas.objects) {
            assertNotNull(object);
            if (object.kind == 12) {
                ring.add(object);
            }
        }
        assertEquals(3, ring.size());
        assertEquals(136, ring.get(0).startX);
        assertEquals(316, ring.get(2).startX);
        for (int i = 0; i < 3; i++) {
            // Each transporter's next is the following one, and (i + 1) % 3 wraps the last back to
            // the first.
            assertSame(ring.get((i + 1) % 3), ring.get(i).next);
        }
        assertEquals(21, GameCanvas.sectionCount);

        // up on the first transporter: out, the camera pans, in at the second, play again
        GameHost.walkTo(132);
        // Walking stops near its target, so a few pixels either side of x 136 are accepted.
        assertTrue(Math.abs(player.prevX - 136) <= 6);
        int cameraX = GameCanvas.cameraX;
        GameHost.canvas.keyPressed(GameHost.UP);
        GameHost.waitState(33);
        GameHost.canvas.keyReleased(GameHost.UP);
        GameHost.waitState(34);
        // The player is already at the second transporter in state 34, before the pan.
        assertEquals(216, player.prevX);
        GameHost.waitState(35);
        assertTrue(GameCanvas.cameraX > cameraX);
        GameHost.waitState(0);
        GameHost.steps(3);
        assertEquals(216, player.prevX);
        assertEquals(200, player.prevY);
        assertSame(GameCanvas.objects[1], player.standingOn);
    }
}
