import static org.junit.Assert.assertTrue;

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

    /** Starts the game and goes on through the splash screens to the main menu. */
    static GameCanvas toMainMenu() {
        start();
        while (GameCanvas.state != 70) {
            if (GameCanvas.state == 100 || GameCanvas.state == 102 || GameCanvas.state == 99) {
                tap(FIRE);
            }
            pause(50);
        }
        waitFor("the main menu", () -> GameCanvas.state == 70 && GameCanvas.lines != null && GameCanvas.menuMode == 0);
        return canvas;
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
