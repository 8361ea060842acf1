/*
 * Walks the shop cursor over a grid of four columns. It buys item 22 for 200 of the starting 250
 * and is refused item 6 at 400. Three buys of the bag raise the carry limit to 4 and then 6, and
 * are charged each time. Item 22 can then be bought only up to that limit.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    private ForestGame game;

    @Test
    public void buyingTakesThePriceAndKeepsToMoneyAndTheCarryLimit() throws Exception {
        game = Host.newGame();
        ForestCanvas canvas = Host.canvas();
        Host.press(Host.FIRE);
        Host.waitForPhase(6);
        // the cursor walks the grid of four columns
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        assertCursor(1, 0);
        Host.press(Host.LEFT);
        assertCursor(0, 3);
        Host.press(Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.DOWN);
        assertCursor(2, 0);

        // slot 8 sells item 22 for 200 of the 250 at the start
        assertEquals(22, ((short[]) Host.get(game, "slotTypes"))[8]);
        // A successful buy shows strings[17] followed by the item's text from getText(8, 22).
        assertEquals(canvas.strings[17] + canvas.getText(8, 22), Host.buy());
        assertEquals(50, game.hero.stats[9]);
        assertEquals(1, owned(22));
        // slot 0 sells item 6 for 400
        Host.press(Host.UP, Host.UP);
        assertEquals(canvas.strings[15], Host.buy());
        assertEquals(50, game.hero.stats[9]);
        assertEquals(0, owned(6));

        game.hero.stats[9] = 30000;
        // item 10 (slot 3) raises the carry limit to 4, then 6, and no further; it is not kept
        Host.press(Host.RIGHT, Host.RIGHT, Host.RIGHT);
        // Each buy costs 8000 even when the limit stays at 6, as the money check after the loop
        // shows.
        for (int limit : new int[] {4, 6, 6}) {
            Host.buy();
            assertEquals(limit, (short) (Short) Host.get(game, "maxOwned"));
        }
        assertEquals(30000 - 3 * 8000, game.hero.stats[9]);
        assertEquals(0, owned(10));
        // past the carry limit nothing is bought
        Host.press(Host.LEFT, Host.LEFT, Host.LEFT, Host.DOWN, Host.DOWN);
        // Five more of item 22 bring its count from 1 to the limit of 6; a further buy is refused
        // with strings[16].
        for (int i = 0; i < 5; i++) {
            Host.buy();
        }
        assertEquals(6, owned(22));
        assertEquals(canvas.strings[16], Host.buy());
        assertEquals(6, owned(22));

        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(9);
    }

    /**
     * The cursor's row and column are private shorts read by field name.
     */
    private void assertCursor(int row, int column) throws Exception {
        assertEquals(row, (short) (Short) Host.get(game, "selectedRow"));
        assertEquals(column, (short) (Short) Host.get(game, "selectedCol"));
    }

    private short owned(int item) throws Exception {
        return ((short[][]) Host.get(game, "ownedCounts"))[item][0];
    }
}
