/*
 * Checks what loading puts in place. The main menu's options are the lines of strings[0]. A new
 * game loads the map: packedCounter gives 7 and the grid has 16 rows. Entering map entry 1 loads
 * level 0, with 40-wide rows and three creatures, two of them enemies.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void newGameLoadsTheMapAndEntryOneLoadsLevelZeroWithItsCreatures() throws Exception {
        ForestCanvas canvas = Host.mainMenu();
        assertArrayEquals(canvas.splitLines(canvas.strings[0]), (String[]) Host.get(canvas, "menuOptions"));

        ForestGame game = Host.newGame();
        assertEquals(7, game.packedCounter(2, 0, false));
        assertEquals(16, game.grid.length);

        // RIGHT moves from entry 0 to entry 1, and FIRE loads its level.
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitForPhase(4);
        assertEquals(0, game.packedCounter(2, 0, false));
        assertEquals(40, game.grid[0].length);
        // two enemies and the creature that can be captured
        assertEquals(3, game.placedCreatures.size());
        assertEquals(2, game.countEnemies());
    }
}
