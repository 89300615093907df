import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts Miner once in this JVM in MicroEmulator's headless host and drives its canvas with the
 * key codes a phone sends.
 */
final class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42;

    static Miner miner;
    static GameCanvas canvas;

    private GameHost() {
    }

    static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Miner"});
            waitFor("the game canvas", () -> GameCanvas.midlet != null && GameCanvas.midlet.canvas != null);
            miner = GameCanvas.midlet;
            canvas = miner.canvas;
        }
        return canvas;
    }

    /** Starts the game and goes on, through the splash screens or out of play, to the main menu. */
    static GameCanvas toMainMenu() {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.state == 70 && GameCanvas.menuMode == 0 && GameCanvas.lines != null
                && GameCanvas.lines.size() == 6 && canvas.ready)) {
            assertTrue("no way to the main menu from state " + GameCanvas.state, System.currentTimeMillis() < end);
            int state = GameCanvas.state;
            if (state == 100 || state == 102 || state == 99 || state == 220 || state == 50) {
                tap(FIRE);
            } else if (state == 80) {
                tap(SOFT_RIGHT);
            } else if (state == 0 && GameCanvas.player != null) {
                tap(SOFT_LEFT);
            } else if (state == 70 && GameCanvas.menuMode == 10) {
                tap(DOWN);
                tap(FIRE);
            } else if (state == 70 && GameCanvas.menuMode != 0) {
                tap(SOFT_RIGHT);
            }
            pause(20);
        }
        return canvas;
    }

    /** Starts a new game from the main menu and waits for play. */
    static Sprite newGame() {
        toMainMenu();
        tap(FIRE);
        return waitForPlay();
    }

    static Sprite waitForPlay() {
        waitFor("play", () -> GameCanvas.state == 0 && GameCanvas.player != null && canvas.ready
                && GameCanvas.screenReady);
        steps(2);
        return GameCanvas.player;
    }

    /** Stores level n as reached, as finishing level n - 1 does, and starts it from Choose level. */
    static Sprite playLevel(int n) {
        toMainMenu();
        canvas.storeLevelReached(n - 1);
        // the main menu reads the reached level when it is built: build it again
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        waitFor("the score list", () -> GameCanvas.menuMode == 2);
        tap(SOFT_RIGHT);
        waitFor("the main menu", () -> GameCanvas.menuMode == 0 && GameCanvas.lines.size() == 6);
        openLevelList();
        assertTrue(GameCanvas.lines.size() >= n);
        // newest first
        while (GameCanvas.selectedIndex < GameCanvas.lines.size() - n) {
            tap(DOWN);
        }
        tap(FIRE);
        return waitForPlay();
    }

    /** From the main menu, opens Choose level and waits until its list is built. */
    static void openLevelList() {
        tap(DOWN);
        tap(FIRE);
        waitFor("the level list", () -> GameCanvas.menuMode == 1 && GameCanvas.vertical && canvas.ready
                && GameCanvas.strings[52].equals(((String) GameCanvas.wrappedLines.elementAt(0)).trim()));
    }

    /** Walks until the player stands at x, give or take a step of 8 px; the last step is taken after the release. */
    static void walkTo(int x) {
        int from = GameCanvas.player.prevX;
        int key = x > from ? RIGHT : LEFT;
        canvas.keyPressed(key);
        waitFor("a step", () -> GameCanvas.player.prevX != from || GameCanvas.player.standingOn == null);
        if (key == RIGHT) {
            waitFor("the walk to " + x, () -> GameCanvas.player.prevX >= x - 8);
        } else {
            waitFor("the walk to " + x, () -> GameCanvas.player.prevX <= x + 8);
        }
        canvas.keyReleased(key);
        steps(3);
    }

    /** Climbs with up or down until the player stands on a floor at height y. */
    static void climbTo(int key, int y) {
        canvas.keyPressed(key);
        waitFor("the climb to " + y, () -> GameCanvas.player.prevY == y && GameCanvas.player.standingOn != null
                && GameCanvas.player.standingOn.kind == 0);
        canvas.keyReleased(key);
        steps(3);
    }

    /** Jumps with the key and waits until the player stands again; returns the highest point's y. */
    static int jump(int key) {
        canvas.keyPressed(key);
        waitFor("the jump", () -> GameCanvas.player.pathStep != -1);
        canvas.keyReleased(key);
        int top = GameCanvas.player.prevY;
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.player.pathStep != -1 || GameCanvas.player.standingOn == null) {
            top = Math.min(top, GameCanvas.player.prevY);
            assertTrue("the jump ends", System.currentTimeMillis() < end);
            pause(5);
        }
        steps(2);
        return top;
    }

    /** The first row of list entry i. */
    static String row(int i) {
        return (String) ((Vector) GameCanvas.lines.elementAt(i)).elementAt(0);
    }

    /** Ends a new game with this score by losing the last life off the upper floor of level 1. */
    static void endGameWithScore(int score) {
        Sprite player = newGame();
        GameCanvas.score = score;
        canvas.lives = 1;
        walkTo(96);
        climbTo(UP, 112);
        canvas.keyPressed(RIGHT);
        waitFor("the fall", () -> player.standingOn == null);
        canvas.keyReleased(RIGHT);
        waitState(50);
        tap(FIRE);
    }

    /** Ends a new game with this score, which is a new high score, and waits for the name entry. */
    static void toNameEntry(int score) {
        endGameWithScore(score);
        waitState(220);
        waitState(80);
        assertEquals("aaa", new String(GameCanvas.inputChars));
    }

    static void scores(String... expected) {
        waitFor("the score list", () -> GameCanvas.menuMode == 2 && GameCanvas.lines.size() == 9);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], row(i));
        }
    }

    /** Paints one frame off screen while the game loop holds still, and returns its pixels. */
    static int[] screen() {
        canvas.ready = false;
        steps(2);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(
                GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        canvas.ready = true;
        int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * GameCanvas.screenWidth + x] & 0xffffff;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (state " + GameCanvas.state + ")",
                    System.currentTimeMillis() < end);
            pause(10);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> GameCanvas.state == state);
    }

    /** Presses and releases a key, then waits until the game has taken a step with it. */
    static void tap(int key) {
        canvas.keyPressed(key);
        steps(2);
        canvas.keyReleased(key);
        steps(1);
    }

    /** Holds a key down for a number of game steps. */
    static void hold(int key, int count) {
        canvas.keyPressed(key);
        steps(count);
        canvas.keyReleased(key);
        steps(1);
    }

    /** Waits for a number of game steps; each step is more than 50 ms. */
    static void steps(int count) {
        pause(60L * count);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
