/*
 * Drives the startup screens from launch to the main menu, recording each distinct state and
 * tapping fire only during the later two screens, so the first must end on its own timer. It then
 * checks the order of the states, the timings and the six menu rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SplashTest {

    @Test
    public void theSplashScreensEndAfterTheirTimeOrAtAKeyAndLeadToTheMainMenu() {
        GameHost.start();
        List<Integer> seen = new ArrayList<Integer>();
        long start = System.currentTimeMillis();
        long firstEnded = 0;
        while (GameCanvas.state != 70) {
            int state = GameCanvas.state;
            // A state is recorded only when it differs from the last one, so each screen appears
            // once across many polls.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
                if (state == 102) {
                    firstEnded = System.currentTimeMillis() - start;
                }
            }
            // the first splash runs out its time; a key ends the second one and the title
            if (state == 102 || state == 99) {
                GameHost.tap(GameHost.FIRE);
            }
            GameHost.pause(5);
            // Fails the test if the menu never arrives, instead of looping forever.
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
        // The loop exits on 70 before recording it.
        seen.add(70);
        assertEquals(Arrays.asList(100, 102, 99, 70), seen);
        assertTrue("the first splash lasts its two seconds", firstEnded >= 1900);
        assertTrue("keys end the other two at once", System.currentTimeMillis() - start - firstEnded < 1500);

        GameHost.waitFor("the menu entries", () -> GameCanvas.lines != null && GameCanvas.lines.size() == 6);
        String[] entries = {"New game", "Choose level", "High scores", "Help", "About", "Exit"};
        for (int i = 0; i < 6; i++) {
            assertEquals(entries[i], GameHost.row(i));
        }
    }
}
