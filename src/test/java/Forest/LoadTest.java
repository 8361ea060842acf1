/*
 * Checks loading in two cases. With no save, the first main-menu entry only shows a notice. A game
 * saved on the map survives both a fresh new game and a restart, bringing back its money, items,
 * map entry, level table mark and carry limit.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadTest {

    @Test
    public void loadBringsBackTheSavedGameOrSaysThereIsNone() throws Exception {
        ForestCanvas canvas = Host.mainMenu();
        Host.press(Host.FIRE);
        assertEquals(canvas.getLine(canvas.strings[4], 2), Host.dialog());
        Host.press(Host.FIRE);
        Host.mainMenu();

        // a game to save: item 22 bought for 200 of 250, the bag (carry limit 4), map entry 1 chosen
        ForestGame game = Host.newGame();
        Host.press(Host.FIRE);
        Host.waitForPhase(6);
        Host.press(Host.DOWN, Host.DOWN);
        Host.buy();
        // Adds the bag's 8000 so that buying it leaves money at 250 - 200 = 50, the value checked
        // after loading.
        game.hero.stats[9] += 8000;
        Host.press(Host.UP, Host.UP, Host.RIGHT, Host.RIGHT, Host.RIGHT);
        Host.buy();
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(9);
        Host.press(Host.RIGHT);
        Host.save();
        Host.leave();

        // a new game forgets it all
        Host.press(Host.DOWN, Host.FIRE);
        Host.waitForPhase(9);
        // A new game resets money to the starting 250 and drops the saved item.
        assertEquals(250, game.hero.stats[9]);
        assertEquals(0, InventoryTest.owned(game, 22));
        Host.leave();

        // the save outlasts a restart
        Host.restart();
        Host.mainMenu();
        Host.press(Host.FIRE);
        Host.waitForPhase(9);
        // The game is fetched from Host again, since the loaded state is checked on the game that
        // is current after the restart.
        game = Host.game();
        assertEquals(50, game.hero.stats[9]);
        assertEquals(1, InventoryTest.owned(game, 22));
        assertEquals(1, game.currentLevel);
        assertEquals(1, ((short[][]) Host.get(game, "levelTable"))[1][1]);
        assertEquals(4, (short) (Short) Host.get(game, "maxOwned"));
    }
}
