/*
 * Calls ForestGame's rule methods directly on level 0, with no key input. It covers packed
 * counters, grid layers, terrain, coordinate conversion, view clamping, shop slots and equipment
 * bonuses. The fixed numbers come from ResourceGenerator.writeLevel: start row 11, terrain row 12
 * and 40 x 16 cells of 16 px. The game is static and shared, so equipment changes are undone at
 * the end of their test.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of ForestGame, on level 0 loaded while the main menu waits. */
public class GameRulesTest {

    private static ForestGame game;

    @BeforeClass
    public static void boot() throws Exception {
        ForestCanvas canvas = Host.mainMenu();
        game = Host.game();
        canvas.loadLevel(0, game, true);
    }

    @Test
    public void packedCountersKeepTheirFieldsApart() {
        // Field 0, written twice, keeps only 4, and field 1, never written, reads 0. Field 4 holds
        // 300 without touching the others.
        game.packedCounter(0, 9, true);
        game.packedCounter(2, 5, true);
        game.packedCounter(4, 300, true);
        game.packedCounter(0, 4, true);
        assertEquals(4, game.packedCounter(0, 0, false));
        assertEquals(0, game.packedCounter(1, 0, false));
        assertEquals(5, game.packedCounter(2, 0, false));
        assertEquals(300, game.packedCounter(4, 0, false));
    }

    @Test
    public void gridLayersAreWrittenAndReadWithinTheirMasks() {
        int ground = game.getGridBits(3, 12, 0);
        // 0x13 is cut to layer 1's mask 0xf, so 3 reads back, and layer 0 of the same cell is
        // unchanged.
        assertTrue(game.setGridBits(3, 12, 1, 0x13));
        assertEquals(3, game.getGridBits(3, 12, 1));
        assertEquals(ground, game.getGridBits(3, 12, 0));
        // Column 40 is past the last column, layer 4 has mask 0 and there is no layer 5, so all
        // three writes fail. Reading column -1 gives 0.
        assertFalse(game.setGridBits(40, 12, 1, 1));
        assertFalse(game.setGridBits(3, 12, 4, 1));
        assertFalse(game.setGridBits(3, 12, 5, 1));
        assertEquals(0, game.getGridBits(-1, 12, 0));
    }

    @Test
    public void terrainBlocksFallingAndClimbing() {
        // row 12 is ground, row 11 is open
        assertFalse(game.isFreeCell(2, 12));
        assertTrue(game.isFreeCell(2, 11));
        assertFalse(game.isFreeCell(-1, 11));
        assertTrue(game.canMoveUp(2, 11));
        assertFalse(game.canMoveUp(2, 12));
        // Writing 3 into layer 0 of the terrain cell frees it and stops canMoveUp from the cell
        // above.
        game.setGridBits(2, 12, 0, 3);
        assertFalse(game.canMoveUp(2, 11));
        assertTrue(game.isFreeCell(2, 12));
    }

    @Test
    public void cellsAndPixelsConvertAndTheViewStaysOnTheMap() {
        // Cell centres in 16-px cells: 3 * 16 + 8 = 56 and 2 * 16 + 8 = 40. pixelToGrid(63, 47)
        // divides by 16 back to (3, 2).
        assertArrayEquals(new short[] {56, 40}, new short[] {game.gridToPixel(3, 2, null)[0], game.scratch[1]});
        short[] cell = game.pixelToGrid(63, 47, new short[2]);
        assertArrayEquals(new short[] {3, 2}, cell);

        // Near the top-left corner the view clamps to offset 0, 0.
        assertTrue(game.centerViewOn(8, 8, false, true));
        assertEquals(0, game.scratch[6]);
        assertEquals(0, game.scratch[7]);
        assertFalse(game.centerViewOn(8, 8, false, false));
        // the right and bottom edges of the 640x256 map
        assertTrue(game.centerViewOn(630, 250, false, false));
        assertEquals(ForestCanvas.screenWidth - 640, game.scratch[6]);
        assertEquals(ForestCanvas.screenHeight - 256, game.scratch[7]);
        assertEquals(40, game.scratch[4]);
        assertEquals(16, game.scratch[5]);
    }

    @Test
    public void eachShopListsItsOwnItemsInRowsOfFour() throws Exception {
        game.currentLevel = 0;
        game.fillShopSlots();
        short[] slots = (short[]) Host.get(game, "slotTypes");
        // Shop 0 lists nine items and then -1; in rows of four that makes 3 rows, 9 / 4 rounded
        // up.
        assertArrayEquals(new short[] {6, 7, 9, 10, 11, 13, 16, 18, 22, -1}, java.util.Arrays.copyOf(slots, 10));
        assertEquals(3, (short) (Short) Host.get(game, "pageCount"));
        game.currentLevel = 8;
        game.fillShopSlots();
        assertArrayEquals(new short[] {8, 10, 12, 14, 15, 17, 19, 20, 23, -1}, java.util.Arrays.copyOf(slots, 10));
    }

    @Test
    public void ownedEquipmentRaisesHealthAndStrengthOfItsWearer() throws Exception {
        short[][] owned = (short[][]) Host.get(game, "ownedCounts");
        short base = game.hero.stats[5];
        short speed = game.hero.getSpeed();
        owned[13][0] = 1; // hero: health +1
        owned[11][0] = 1; // hero: strength +1
        owned[16][0] = 1; // companion: health +1
        // Item 16 adds companion health, not strength, so equipmentBonus for 1 stays 0.
        assertEquals(base + 1, game.maxHealth((short) 0));
        assertEquals(1, game.equipmentBonus((short) 0));
        assertEquals(0, game.equipmentBonus((short) 1));
        assertEquals(speed + 1, game.hero.getSpeed());
        owned[13][0] = owned[11][0] = owned[16][0] = 0;
    }
}
