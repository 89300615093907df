/*
 * Checks that a missing file or an absent section gives a reader whose lookups return null, and
 * that a later real load still returns full arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void aMissingFileOrEntryReadsAsNullAndLeavesTheNextLoadWhole() {
        GameHost.start();
        assertNull(ResourceReader.loadSection("/missing", 2).getInts(0));
        assertNull(ResourceReader.loadSection(GameCanvas.levelFile, 9).getInts(0));
        ResourceReader reader = ResourceReader.loadSection(GameCanvas.levelFile, 2);
        assertNull("an absent id", reader.getInts(5));
        // 62 and 74 match the image-info and glyph-width entries MakeResources writes.
        assertEquals(62, reader.getInts(0).length);
        assertEquals(74, ResourceReader.loadSection(GameCanvas.levelFile, 1).getInts(2).length);
    }
}
