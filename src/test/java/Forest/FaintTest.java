/*
 * Drives a whole faint by key presses. It starts a new game, buys item 22 twice in the first shop,
 * enters level 0 and lets an enemy bring the hero from 1 hp to fainting. After the faint message
 * is closed, the map (phase 9) must show the hero at full hp and the bought items gone.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FaintTest {

    @Test
    public void aFaintedHeroReturnsToTheMapWithFullHeartsAndNoBoughtItems() throws Exception {
        final ForestGame game = Host.newGame();
        Host.press(Host.FIRE);
        Host.waitForPhase(6);
        game.hero.stats[9] = 1000;
        // In rows of four, two DOWNs move the cursor from slot 0 to slot 8, which in the first
        // shop holds item 22.
        Host.press(Host.DOWN, Host.DOWN);
        Host.buy();
        Host.buy();
        assertEquals(2, InventoryTest.owned(game, 22));
        Host.press(Host.SOFT_RIGHT);
        Host.waitForPhase(9);
        // Leaves the shop for the map, then RIGHT and FIRE enter level 0 (phase 4).
        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitForPhase(4);

        // away from the start cell, where the fainted hero comes back
        for (int i = 0; i < 8; i++) {
            Host.press(Host.RIGHT);
        }
        final PlayerActor hero = game.hero;
        hero.stats[3] = 1;
        final Actor enemy = (Actor) game.placedCreatures.elementAt(1);
        // Re-places the enemy 16 px ahead on each poll until dialog lines appear.
        Host.waitUntil("the hero faints", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Host.place(enemy, hero.stats[0] + 16, hero.stats[1], 1);
                return Host.get(Host.canvas(), "textLines") != null;
            }
        });
        // the blow may cost one owned item first
        if (Host.dialog().startsWith(Host.canvas().strings[21])) {
            Host.press(Host.FIRE);
            Thread.sleep(200);
        }
        assertEquals(Host.canvas().strings[22], Host.dialog());
        Host.press(Host.FIRE);
        Host.waitForPhase(9);
        assertEquals(hero.stats[5], hero.stats[3]);
        assertEquals(0, InventoryTest.owned(game, 22));
    }
}
