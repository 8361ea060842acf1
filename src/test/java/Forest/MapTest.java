/*
 * Moves the map cursor with the arrow keys, which wrap between entries 0 and 8. From the map, FIRE
 * on a locked entry leaves the phase at 9, while FIRE on an open level entry loads it.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

    @Test
    public void entriesWrapLockedOnesDoNothingShopAndLevelOpen() throws Exception {
        ForestGame game = Host.newGame();
        // Each pair is a key and the entry expected after it: from 0, LEFT or UP wraps to 8, and
        // RIGHT or DOWN from 8 wraps back to 0.
        int[][] moves = {{Host.RIGHT, 1}, {Host.LEFT, 0}, {Host.LEFT, 8}, {Host.RIGHT, 0}, {Host.DOWN, 1}, {Host.UP, 0},
            {Host.UP, 8}, {Host.DOWN, 0}};
        for (int[] move : moves) {
            Host.press(move[0]);
            assertEquals(move[1], game.currentLevel);
        }
        Host.press(Host.FIRE);
        Host.waitForPhase(6);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(9);
        // entry 2 (a level) and entry 8 (the second shop) are locked
        Host.press(Host.RIGHT, Host.RIGHT, Host.FIRE);
        assertEquals(9, Host.phase());
        Host.press(Host.LEFT, Host.LEFT, Host.LEFT, Host.FIRE);
        assertEquals(8, game.currentLevel);
        assertEquals(9, Host.phase());
        // From entry 8, two steps right reach entry 1, whose level is level 0 according to
        // packedCounter.
        Host.press(Host.RIGHT, Host.RIGHT, Host.FIRE);
        Host.waitForPhase(4);
        assertEquals(0, game.packedCounter(2, 0, false));
    }
}
