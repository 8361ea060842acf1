/*
 * Tests canvas helpers directly, without key presses, on a canvas booted to the main menu. It
 * covers text formatting, splitting and wrapping, the flag bits of moveCursor, box intersection
 * and frame bounds, and which level ids load. The frame bounds case reads the hero's attack frame
 * from kind 0 of the data ResourceGenerator writes.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CanvasRulesTest {

    private static ForestCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Host.mainMenu();
    }

    @Test
    public void textsAreFormattedSplitAndWrapped() {
        // %0 takes the first argument, and %1, with no argument, becomes empty.
        assertEquals("Lv 3 of ", canvas.format("Lv %0 of %1", new String[] {"3"}));
        assertEquals("b", canvas.getLine("a\nb\nc", 1));
        // An out-of-range line index gives an empty string, and an out-of-range text index gives
        // null.
        assertEquals("", canvas.getLine("a\nb", 5));
        assertEquals(canvas.strings[0], canvas.getText(0, -1));
        assertNull(canvas.getText(canvas.strings.length, 0));
        // A trailing newline leaves a final empty line, yet a leading one does not split off an
        // empty first line.
        assertArrayEquals(new String[] {"a", "b", ""}, canvas.splitLines("a\nb\n"));
        assertArrayEquals(new String[] {"\na"}, canvas.splitLines("\na"));
        assertEquals(0, canvas.wrapText("", 50).length);
        assertArrayEquals(new String[] {"ab", "c"}, canvas.wrapText("ab\nc", 50));
        // Width 40 forces the twenty characters onto several lines, and joining them gives back
        // every character in order.
        String[] wrapped = canvas.wrapText("森林森林森林森林森林森林森林森林森林森林", 40);
        assertTrue(wrapped.length > 1);
        assertEquals("森林森林森林森林森林森林森林森林森林森林", String.join("", wrapped));
    }

    @Test
    public void cursorWrapsOnlyWithTheWrapBitAndMovesOnlyWithItsKeys() {
        // Bit value 4 of the last argument allows wrapping: with 6 (4 | 2), UP from 0 wraps to 2
        // of 3 and DOWN from 2 wraps to 0. With 2 both stop at the end.
        assertEquals(2, ForestCanvas.moveCursor(0, 3, Host.UP, 6));
        assertEquals(0, ForestCanvas.moveCursor(0, 3, Host.UP, 2));
        assertEquals(0, ForestCanvas.moveCursor(2, 3, Host.DOWN, 6));
        assertEquals(2, ForestCanvas.moveCursor(2, 3, Host.DOWN, 2));
        // With 2 alone RIGHT does not move, and with 1 it does. FIRE moves nothing even with 7.
        assertEquals(1, ForestCanvas.moveCursor(1, 3, Host.RIGHT, 2));
        assertEquals(2, ForestCanvas.moveCursor(1, 3, Host.RIGHT, 1));
        assertEquals(1, ForestCanvas.moveCursor(1, 3, Host.FIRE, 7));
    }

    @Test
    public void boxesIntersectAndFramesSpanTheirParts() {
        short[] rect = {5, 5, 20, 20};
        // intersect writes the overlap into its second box: {0,0,10,10} against {5,5,20,20} leaves
        // {5,5,10,10}. Boxes that only share the edge x = 10, or lie 2 px apart, do not intersect.
        assertTrue(ForestCanvas.intersect(new short[] {0, 0, 10, 10}, rect));
        assertArrayEquals(new short[] {5, 5, 10, 10}, rect);
        assertFalse(ForestCanvas.intersect(new short[] {0, 0, 10, 10}, new short[] {10, 0, 20, 10}));
        assertFalse(ForestCanvas.intersect(new short[] {0, 0, 10, 10}, new short[] {0, 12, 10, 20}));

        // the hero's strike: a 12x16 body and, 10 px ahead, a 10x8 blow
        int strike = canvas.levelCells[0][4][0];
        short[] bounds = {0, 0, 0, 0};
        canvas.unionBounds(100, 50, strike, bounds, -1);
        // The body 94-106 x 42-58 joined with the blow 105-115 x 46-54, each centred on its
        // position.
        assertArrayEquals(new short[] {94, 42, 115, 58}, bounds);
        // With 0 instead of -1 the box is replaced by part 0 alone, the blow, not joined to the
        // previous result.
        canvas.unionBounds(100, 50, strike, bounds, 0);
        assertArrayEquals(new short[] {105, 46, 115, 54}, bounds);
    }

    @Test
    public void onlyTheEightLevelsLoad() throws Exception {
        ForestGame game = Host.game();
        // ResourceGenerator writes ids 0-7, so 8 and -1 are refused; id 3 carries the name "level
        // 4".
        assertFalse(canvas.loadLevel(8, game, true));
        assertFalse(canvas.loadLevel(-1, game, true));
        assertTrue(canvas.loadLevel(3, game, true));
        assertEquals("level 4", game.label);
        assertEquals(16, game.scratch[11]);
    }
}
