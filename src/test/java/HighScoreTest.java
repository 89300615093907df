/*
 * Drives the name entry that follows a game ending with a new high score. One test enters a name
 * and checks that it takes its place among the nine stored scores, dropping the lowest. The other
 * enters a space, goes back a letter and leaves with star, then checks that nothing was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void aNewHighScoreTakesANameThatReplacesTheLowestScore() {
        GameHost.toNameEntry(1750);
        // d, e: three and four to the right in the first row; select moves on, the third saves
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.RIGHT);
        // Moving the cursor writes its letter at the current place straight away, so three steps
        // right turn "aaa" into "daa".
        assertEquals("daa", new String(GameCanvas.inputChars));
        GameHost.tap(GameHost.FIRE);
        // scrollOffset here holds the place in the name being edited: select moved it from 0 to 1.
        assertEquals(1, GameCanvas.scrollOffset);
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.FIRE);
        // After select, the next place takes the letter under the cursor, so e ends up in both the
        // second and third places.
        assertEquals("dee", new String(GameCanvas.inputChars));
        GameHost.tap(GameHost.FIRE);
        // 1750 falls between 1800 and 1700, so it ranks third and the rows below shift down; ABC
        // 1100 drops off, leaving D F 1200 ninth.
        GameHost.scores("1.\tYZB\t2000", "2.\tVWX\t1800", "3.\tdee\t1750", "4.\tS U\t1700");
        assertEquals("8.\tGHI\t1300", GameHost.row(7));
        assertEquals("9.\tD F\t1200", GameHost.row(8));

        // the name dee lists every level
        GameHost.toMainMenu();
        GameHost.openLevelList();
        assertEquals(32, GameCanvas.lines.size());
        assertEquals("32.The Last Mine", GameHost.row(0));
        GameHost.tap(GameHost.SOFT_RIGHT);

        // a game below every stored score goes to the main menu
        GameHost.endGameWithScore(100);
        // 100 is below the lowest stored score, now 1200, so the game goes to the main menu
        // without asking for a name.
        GameHost.waitFor("the main menu", () -> GameCanvas.state == 70 && GameCanvas.menuMode == 0
                && GameCanvas.lines.size() == 6);
    }

    @Test
    public void theNameEntryTakesSpacesGoesBackAndLeavesWithoutSaving() {
        GameHost.toNameEntry(1900);
        // '.' (column 5, row 3) enters a space; '_' (column 6, row 3) goes back a letter
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.FIRE);
        for (int i = 0; i < 3; i++) {
            GameHost.tap(GameHost.DOWN);
        }
        for (int i = 0; i < 4; i++) {
            GameHost.tap(GameHost.RIGHT);
        }
        assertEquals(5, GameCanvas.cursorX);
        assertEquals(3, GameCanvas.cursorY);
        // The space from '.' overwrote the b that select had copied into the second place.
        assertEquals("b a", new String(GameCanvas.inputChars));
        GameHost.tap(GameHost.RIGHT);
        GameHost.tap(GameHost.FIRE);
        // '_' moved the place back from 1 to 0 without changing the name.
        assertEquals(0, GameCanvas.scrollOffset);
        assertEquals("b a", new String(GameCanvas.inputChars));
        // STAR leaves the name entry without saving.
        GameHost.tap(GameHost.STAR);
        GameHost.waitFor("the main menu", () -> GameCanvas.menuMode == 0 && GameCanvas.lines.size() == 6);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.scores("1.\tYZB\t2000");
        // 1900 would rank second, so finding it in none of the nine rows shows it was not saved.
        for (int i = 0; i < 9; i++) {
            assertFalse("nothing saved", GameHost.row(i).contains("1900"));
        }
    }
}
