/*
 * Buys four shop items with ample money, carries them into a level, and uses them from the phase
 * the right soft key opens there. A healing item adds one heart but never goes past the maximum,
 * and it is used up either way. The companion's own item shows a dialog and stays owned, while a
 * piece worn by the companion is thrown away without changing the hero's hearts.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InventoryTest {

    @Test
    public void consumablesHealUpToTheMaximumAndCompanionItemsWaitForACompanion() throws Exception {
        ForestGame game = Host.newGame();
        // Plenty of money, so every purchase below succeeds whatever its price.
        game.hero.stats[9] = 20000;
        Host.press(Host.FIRE);
        Host.waitForPhase(6);
        // slot 6 item 16 (worn by the companion), slot 3 the bag (carry limit 4), slot 2 item 9 (for
        // the companion), slot 0 item 6 (heals 1)
        Host.press(Host.DOWN, Host.RIGHT, Host.RIGHT);
        Host.buy();
        Host.press(Host.UP, Host.RIGHT);
        Host.buy();
        Host.press(Host.LEFT);
        Host.buy();
        Host.press(Host.LEFT, Host.LEFT);
        Host.buy();
        // Slot 0 is bought twice, so two healing items are owned before the first is used.
        Host.buy();
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(9);
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitForPhase(4);

        // Two hearts leaves room below the maximum, so the first use shows a heal of exactly one.
        game.hero.stats[3] = 2;
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(7);
        Host.press(Host.FIRE, Host.FIRE);
        assertEquals(3, game.hero.stats[3]);
        assertEquals(1, owned(game, 6));
        // At full hearts the item is still consumed, but hearts stay at stats[5].
        game.hero.stats[3] = game.hero.stats[5];
        Host.press(Host.FIRE, Host.FIRE);
        assertEquals(game.hero.stats[5], game.hero.stats[3]);
        assertEquals(0, owned(game, 6));

        Host.press(Host.FIRE, Host.FIRE);
        assertEquals(Host.canvas().strings[18], Host.dialog());
        Host.press(Host.FIRE);
        assertEquals(1, owned(game, 9));
        // a companion's piece is discarded with no companion, and the hero keeps its hearts
        short hearts = game.hero.stats[3];
        Host.press(Host.RIGHT, Host.FIRE, Host.FIRE);
        assertEquals(0, owned(game, 16));
        assertEquals(hearts, game.hero.stats[3]);

        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(4);
    }

    /**
     * Reads column 0 of the item's row in the game's private ownedCounts table, fetched by field
     * name through Host.get.
     */
    static short owned(ForestGame game, int item) throws Exception {
        return ((short[][]) Host.get(game, "ownedCounts"))[item][0];
    }
}
