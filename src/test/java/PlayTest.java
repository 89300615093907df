/*
 * Plays level 1, and level 2 for slopes, through the running game loop. It covers the level intro
 * and HUD, walking, jumping, climbing, a fatal fall, following slopes, and claiming floor sections
 * until the level ends. Colours are read from a frame painted by GameHost.screen or straight from
 * GameCanvas.offscreenImage. hudLine counts HUD_LINE pixels on the HUD's bottom row, a count that
 * grows as sections are claimed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Level 1: floors at y 200 (x 16 to 156) and 112 (x 16 to 116), a ladder at x 96, start at x 36. */
public class PlayTest {

    /**
     * RGB colours with alpha masked off: claimed and unclaimed floor sections in the off-screen
     * image, and the line that hudLine counts.
     */
    static final int CLAIMED = 0x40c040, UNCLAIMED = 0x806040, HUD_LINE = 0x00a0a0;

    @Test
    public void aNewGameShowsTheLevelIntroThenPlayWithTheHud() {
        GameHost.toMainMenu();
        GameHost.tap(GameHost.FIRE);
        // State 98 comes before play, and levelIndex is already 0 there.
        GameHost.waitState(98);
        assertEquals(0, GameHost.canvas.levelIndex);
        assertEquals("First Steps", GameCanvas.levelNames[0]);
        assertEquals("Level", GameCanvas.strings[42]);
        Sprite player = GameHost.waitForPlay();
        assertEquals(3, GameHost.canvas.lives);
        assertEquals(0, GameCanvas.score);
        // The timer may have dropped by one since play began, so both 299 and 300 pass.
        assertTrue(GameHost.canvas.timeLeft >= 299 && GameHost.canvas.timeLeft <= 300);
        assertEquals(36, player.prevX);
        int[] screen = GameHost.screen();
        // the HUD bar across the top, the player's box at the start
        assertEquals(0x404060, GameHost.pixel(screen, 10, 10));
        assertEquals(0x303050, GameHost.pixel(screen, 60, 2));
        // (36, 195) lies inside the player's box, which starts at x 36 on the floor at y 200.
        assertEquals(0x2040ff, GameHost.pixel(screen, 36, 195) & 0xffffff);
    }

    @Test
    public void theArrowsWalkAndClimbTheJumpKeysJumpAndLand() {
        Sprite player = GameHost.newGame();
        GameHost.walkTo(124);
        // x 124 is past the upper floor's end at 116, but the lower floor runs on to 156.
        assertTrue(player.prevX > 116);
        GameHost.walkTo(100);
        assertEquals(200, player.prevY);

        // 5 jumps the way the player last walked, 3 to the right, 1 to the left
        int x = player.prevX;
        // FIRE jumps the way of the last walk, here left from 124 to 100: the peak is above y 180
        // and the landing is more than 20 px further left, back at y 200.
        assertTrue(GameHost.jump(GameHost.FIRE) < 180);
        assertTrue(player.prevX < x - 20);
        assertEquals(200, player.prevY);
        x = player.prevX;
        // '3' and '1' are the key codes of the digit keys, passed as chars.
        GameHost.jump('3');
        assertTrue(player.prevX > x + 20);
        x = player.prevX;
        GameHost.jump('1');
        assertTrue(player.prevX < x - 20);
        // up with no ladder near jumps straight up
        x = player.prevX;
        assertTrue(GameHost.jump(GameHost.UP) < 180);
        assertEquals(x, player.prevX);
        assertEquals(200, player.prevY);

        // up the ladder from its foot, down from its top
        GameHost.walkTo(96);
        // The ladder at x 96 joins the floor at 200 to the one at 112; climbing keeps x at 96 and
        // costs no life.
        GameHost.climbTo(GameHost.UP, 112);
        assertEquals(96, player.prevX);
        GameHost.climbTo(GameHost.DOWN, 200);
        assertEquals(3, GameHost.canvas.lives);
    }

    @Test
    public void walkingOffAFloorFallsAndAFallOfMoreThan80PixelsKills() {
        Sprite player = GameHost.newGame();
        GameHost.walkTo(96);
        GameHost.climbTo(GameHost.UP, 112);
        GameHost.canvas.keyPressed(GameHost.RIGHT);
        // Walking right past the upper floor's end at x 116 starts the fall.
        GameHost.waitFor("the fall", () -> player.standingOn == null && player.prevX > 116);
        GameHost.canvas.keyReleased(GameHost.RIGHT);
        // 88 px down onto the lower floor
        GameHost.waitState(30);
        // At state 30 the player is already down at y 200; by state 31 the life is gone, leaving 2
        // of 3.
        assertEquals(200, player.prevY);
        GameHost.waitState(31);
        assertEquals(2, GameHost.canvas.lives);
    }

    @Test
    public void walkingSlopesFollowsThem() {
        // level 2: from x 96 the floor rises 4 px every 20 px to (156, 188)
        Sprite player = GameHost.playLevel(2);
        GameHost.walkTo(136);
        // The slope rises 4 px per 20 px, written as 12 per 60: at x 136, 40 px along, y = 200 -
        // 40 * 12 / 60 = 192.
        assertEquals(200 - (player.prevX - 96) * 12 / 60, player.prevY);
        GameHost.walkTo(64);
        // Back at x 64, left of 96, the floor is flat at y 200.
        assertEquals(200, player.prevY);
    }

    @Test
    public void eachSectionIsClaimedOnceAndTheLastFinishesTheLevel() {
        Sprite player = GameHost.newGame();
        assertEquals(12, GameCanvas.sectionCount);
        // One of the 12 sections already counts as claimed when play begins.
        assertEquals(11, GameCanvas.sectionsLeft);
        int lineBefore = hudLine();
        GameHost.walkTo(24);
        assertEquals(10, GameCanvas.sectionsLeft);
        // Just below the floor at y 200, x 26 shows the claimed colour and x 86 is still
        // unclaimed.
        assertEquals(CLAIMED, offscreen(26, 204));
        assertEquals(UNCLAIMED, offscreen(86, 204));
        GameHost.walkTo(88);
        // Walking from x 24 to x 88 claims two more sections, bringing sectionsLeft from 10 to 8.
        assertEquals(8, GameCanvas.sectionsLeft);
        assertEquals(CLAIMED, offscreen(86, 204));
        GameHost.walkTo(24);
        assertEquals("walking back claims nothing again", 8, GameCanvas.sectionsLeft);
        assertTrue(hudLine() > lineBefore);

        GameHost.walkTo(148);
        GameHost.walkTo(96);
        GameHost.climbTo(GameHost.UP, 112);
        GameHost.canvas.keyPressed(GameHost.LEFT);
        // State leaves 0 once the last section is claimed, so left is held until then.
        GameHost.waitFor("the last section", () -> GameCanvas.state != 0);
        GameHost.canvas.keyReleased(GameHost.LEFT);
        assertEquals(0, GameCanvas.sectionsLeft);
        GameHost.waitFor("the scroll out", () -> GameCanvas.state == 20);
        // 100 for the level, then 10 for every 10 s left
        assertTrue(GameCanvas.score >= 100 + 280 && GameCanvas.score <= 100 + 310);
        // E.g. with 290 s left the score is 100 + 290 = 390, inside the range of 380 to 410.
        assertEquals(0, (GameCanvas.score - 100) % 10);
        GameHost.waitState(98);
        assertEquals(1, GameHost.canvas.levelIndex);
        GameHost.waitForPlay();
        assertEquals(5, GameCanvas.objects.length);
        assertEquals(1, GameHost.canvas.loadMenuSize());

        GameHost.toMainMenu();
        GameHost.openLevelList();
        // Finishing level 1 stores level 2 as reached, so Choose level now lists it above level 1.
        assertEquals(2, GameCanvas.lines.size());
        assertEquals("2.Hills", GameHost.row(0));
        assertEquals("1.First Steps", GameHost.row(1));
        GameHost.tap(GameHost.SOFT_RIGHT);
    }

    /**
     * Reads one pixel straight from the off-screen image the game draws into, dropping its alpha.
     */
    static int offscreen(int x, int y) {
        int[] pixel = new int[1];
        GameCanvas.offscreenImage.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /**
     * Paints a fresh frame and counts the pixels of HUD_LINE colour on the row just above
     * hudHeight.
     */
    static int hudLine() {
        int[] screen = GameHost.screen();
        int count = 0;
        for (int x = 0; x < GameCanvas.screenWidth; x++) {
            if (GameHost.pixel(screen, x, GameCanvas.hudHeight - 1) == HUD_LINE) {
                count++;
            }
        }
        return count;
    }
}
