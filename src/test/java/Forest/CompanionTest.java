/*
 * Plays one companion cycle by key presses on level 0. It covers capture with key 9, following, a
 * swap with 3, a companion strike with 5 and release with 9. It ends with the type-5 creature
 * becoming type 9 once the level is cleared. Key codes 51, 53 and 57 are the phone keys 3, 5 and
 * 9. The other two creatures go to x 600 so only the one under test meets the hero. capture()
 * retries because one press need not capture.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class CompanionTest {

    @Test
    public void capturedCreatureFollowsSwapsStrikesIsReleasedAndGrowsWithAClearedLevel() throws Exception {
        final ForestGame game = Host.play();
        final PlayerActor hero = game.hero;
        Actor still = (Actor) game.placedCreatures.elementAt(0);
        final Actor enemy = (Actor) game.placedCreatures.elementAt(1);
        Actor last = (Actor) game.placedCreatures.elementAt(2);
        Host.place(still, 600, still.stats[1], 0);
        Host.place(last, 600, last.stats[1], 0);

        // 9 spends a charge; a hit can make the creature the companion
        short charges = hero.stats[4];
        capture(game, enemy);
        assertTrue(hero.stats[4] < charges);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        // After two steps right the companion stands 8 px behind the hero.
        assertEquals(hero.stats[0] - 8, enemy.stats[0]);

        // 3 swaps hero and companion; 5 then makes the companion strike
        short heroX = hero.stats[0], companionX = enemy.stats[0];
        // Key 3 exchanges the two x positions.
        Host.press(51);
        assertTrue(hero.swapped);
        assertEquals(companionX, hero.stats[0]);
        assertEquals(heroX, enemy.stats[0]);
        // Keeps pressing 5 until the companion's action is ACTION_ATTACK.
        Host.waitUntil("the companion strikes", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Host.press(53);
                return enemy.state[14] == Actor.ACTION_ATTACK;
            }
        });
        Host.press(51);

        // 9 again releases it
        Host.press(57);
        assertEquals(0, enemy.state[18]);
        // Released: state[18] back to 0 and frame set -1.
        assertEquals(-1, enemy.state[11]);

        // a companion of type 5 grows into type 9 when the level is cleared
        capture(game, still);
        Host.place(still, hero.stats[0] + 80, hero.stats[1], 0); // out of the fight
        Host.strikeDown(game, last);
        Host.press(Host.RIGHT);
        // Back on the map (phase 9) the companion is type 9 and still captured.
        Host.waitForPhase(9);
        assertEquals(9, still.getType());
        assertEquals(1, still.state[18]);
    }

    /**
     * Up to 60 tries. Each try refills the hero's hp and, when stats[4] is 0, sets it to 5. It
     * puts the creature 16 px ahead in direction 1, sets bit value 2 of dirtyFlags, presses 9 and
     * waits 300 ms.
     */
    private static void capture(ForestGame game, Actor creature) throws Exception {
        PlayerActor hero = game.hero;
        for (int tries = 0; tries < 60 && creature.state[18] != 1; tries++) {
            hero.stats[3] = hero.stats[5];
            if (hero.stats[4] == 0) {
                hero.stats[4] = 5;
            }
            Host.place(creature, hero.stats[0] + 16, hero.stats[1], 1);
            game.dirtyFlags |= 2;
            Host.press(57);
            Thread.sleep(300);
        }
        assertEquals(1, creature.state[18]);
    }
}
