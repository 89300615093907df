/*
 * Walks through the main menu. choose moves down to an entry's index and selects it, and
 * backToMainMenu leaves with a key and checks that the menu is back with New game first. The tests
 * cover the nine default high scores, the Help and About pages, which scroll a page at a time, and
 * Choose level on a fresh store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /**
     * selectedIndex must equal the entry after the downs, so the menu is expected to open with
     * index 0 selected.
     */
    static GameCanvas choose(int entry) {
        GameCanvas canvas = GameHost.toMainMenu();
        for (int i = 0; i < entry; i++) {
            GameHost.tap(GameHost.DOWN);
        }
        assertEquals(entry, GameCanvas.selectedIndex);
        GameHost.tap(GameHost.FIRE);
        return canvas;
    }

    static void backToMainMenu(int key) {
        GameHost.tap(key);
        GameHost.waitFor("the main menu", () -> GameCanvas.menuMode == 0 && GameCanvas.lines.size() == 6);
        assertEquals("New game", GameHost.row(0));
    }

    @Test
    public void highScoresListTheNineDefaultScoresHighestFirst() {
        choose(2);
        GameHost.waitFor("the score list", () -> GameCanvas.menuMode == 2 && GameCanvas.lines.size() == 9);
        String[] expected = {"1.\tYZB\t2000", "2.\tVWX\t1800", "3.\tS U\t1700", "4.\tPQR\t1600",
            "5.\tMNO\t1500", "6.\tJKL\t1400", "7.\tGHI\t1300", "8.\tD F\t1200", "9.\tABC\t1100"};
        for (int i = 0; i < 9; i++) {
            assertEquals(expected[i], GameHost.row(i));
        }
        // Both fire and the right soft key close the score list.
        backToMainMenu(GameHost.FIRE);
        choose(2);
        GameHost.waitFor("the score list", () -> GameCanvas.menuMode == 2);
        backToMainMenu(GameHost.SOFT_RIGHT);
    }

    static void checkTextPage(int entry, String title) {
        choose(entry);
        // menuMode 1 with vertical false is a text page; with vertical true it is the level list
        // that GameHost.openLevelList waits for.
        GameHost.waitFor("the page", () -> GameCanvas.menuMode == 1 && !GameCanvas.vertical);
        assertEquals(title, ((String) GameCanvas.wrappedLines.elementAt(0)).trim());
        int page = GameCanvas.visibleLines;
        assertTrue("the text is longer than a page", GameCanvas.lines.size() > page);
        assertEquals(0, GameCanvas.scrollOffset);
        GameHost.tap(GameHost.DOWN);
        // One down scrolls a page, or only as far as the last full page allows: with 20 lines and
        // 12 visible it goes to 8.
        assertEquals(Math.min(page, GameCanvas.lines.size() - page), GameCanvas.scrollOffset);
        GameHost.tap(GameHost.UP);
        assertEquals(0, GameCanvas.scrollOffset);
    }

    @Test
    public void helpAndAboutAreTextPagesThatScrollAPageAtATime() {
        checkTextPage(3, "Help");
        backToMainMenu(GameHost.FIRE);
        checkTextPage(4, "About");
        backToMainMenu(GameHost.SOFT_RIGHT);
    }

    @Test
    public void chooseLevelOnANewStoreListsLevelOneAlone() {
        GameHost.toMainMenu();
        GameHost.openLevelList();
        // On this store only level 1 has been reached, so the list has a single row.
        assertEquals(1, GameCanvas.lines.size());
        assertEquals("1.First Steps", GameHost.row(0));
        backToMainMenu(GameHost.SOFT_RIGHT);
    }
}
