/*
 * Plays level 0 from start to finish. It checks that enemies walk on their own, that the hero
 * turns before walking, and that it jumps straight up or onto a step and drops off again. An enemy
 * kept beside the hero costs it a heart. Every enemy is then struck down, each fallen one leaving
 * a coin that pays on contact, and the step after the last one returns to the map with the level
 * marked in levelTable.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PlayTest {

    @Test
    public void heroTurnsWalksJumpsStrikesCollectsAndClearsTheLevel() throws Exception {
        final ForestGame game = Host.play();
        final PlayerActor hero = game.hero;
        // Start position; each later RIGHT press that walks is expected to move x by 4.
        final short x = hero.stats[0], y = hero.stats[1];
        // enemies walk by themselves
        final Actor walker = (Actor) game.placedCreatures.elementAt(2);
        final short start = walker.stats[0];
        Host.waitUntil("an enemy walks", new Callable<Boolean>() {
            public Boolean call() {
                return walker.stats[0] != start;
            }
        });
        Host.press(Host.LEFT);
        // LEFT from the start only turns the hero, setting state[13] to 1. The next RIGHT turns it
        // back without moving, and only the second RIGHT walks.
        assertEquals(1, hero.state[13]);
        Host.press(Host.RIGHT);
        assertEquals(0, hero.state[13]);
        assertEquals(x, hero.stats[0]);
        Host.press(Host.RIGHT);
        assertEquals(x + 4, hero.stats[0]);

        // nothing ahead: straight up and down again
        Host.press(Host.UP);
        Host.waitUntil("the jump lands", new Callable<Boolean>() {
            public Boolean call() {
                // Heading -2 with falling false marks the hero standing again.
                return hero.stats[1] == y && hero.heading == -2 && !hero.falling;
            }
        });
        // the step at column 5: onto it
        for (int i = 0; i < 40 && hero.state[0] < 4; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.UP);
        Host.waitUntil("the hero stands on the step", new Callable<Boolean>() {
            public Boolean call() {
                return hero.state[0] == 5 && hero.state[1] == 10 && hero.heading == -2;
            }
        });
        // down from the step again
        for (int i = 0; i < 10 && hero.state[1] != 11; i++) {
            Host.press(Host.RIGHT);
        }
        Host.waitUntil("the hero lands", new Callable<Boolean>() {
            public Boolean call() {
                return hero.state[1] == 11 && !hero.falling;
            }
        });

        // an enemy that faces the hero close by strikes it: a heart is lost
        Actor first = (Actor) game.placedCreatures.elementAt(1);
        Host.waitUntil("the hero is struck", new Callable<Boolean>() {
            public Boolean call() {
                // The enemy is placed again on every poll, 16 to the right of the hero, so it
                // stays close whatever either has moved.
                Host.place(first, hero.stats[0] + 16, hero.stats[1], 1);
                return hero.stats[3] < hero.stats[5];
            }
        });

        // Live rows of tasks have a first value other than -1 and hold x and y at indexes 1 and 2.
        short[][] tasks = (short[][]) Host.get(game, "tasks");
        for (int i = 0; i < game.placedCreatures.size(); i++) {
            final Actor enemy = (Actor) game.placedCreatures.elementAt(i);
            // Creatures whose stats[7] is 0 are left alone; only the others are struck down.
            if (enemy.stats[7] == 0) {
                continue;
            }
            Host.strikeDown(game, enemy);
            assertEquals(0, enemy.stats[3]);
            // The coin is checked only while enemies remain; after the last one, the next step
            // ends the level instead.
            if (game.countEnemies() > 0) {
                // a fallen enemy leaves a coin where it fell; walking over it adds its reward
                assertTrue(hasCoinAt(tasks, enemy.stats[0], enemy.stats[1]));
                short money = hero.stats[9];
                // Up to ten steps right, until money rises from touching the coin.
                for (int tries = 0; tries < 10 && hero.stats[9] == money; tries++) {
                    Host.press(Host.RIGHT);
                }
                assertTrue(hero.stats[9] > money);
            }
        }
        // no enemy left: the next step ends the level
        Host.press(Host.RIGHT);
        Host.waitForPhase(9);
        // Row 2, the entry that is locked in the map test, has column 1 set once the level is
        // cleared.
        assertEquals(1, ((short[][]) Host.get(game, "levelTable"))[2][1]);
    }

    /**
     * Linear scan over all tasks; rows whose first value is -1 are skipped as unused.
     */
    private static boolean hasCoinAt(short[][] tasks, int x, int y) {
        for (short[] task : tasks) {
            if (task[0] != -1 && task[1] == x && task[2] == y) {
                return true;
            }
        }
        return false;
    }
}
