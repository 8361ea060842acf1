/*
 * Strikes down one enemy in level 0, saves there, and starts a new game in between. Loading must
 * return to level 0 with the hero's x and hearts as saved. It must bring back all three creatures,
 * with the struck one still down.
 */
package Forest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveInLevelTest {

    @Test
    public void aGameSavedInALevelComesBackInThatLevelWithItsCreatures() throws Exception {
        ForestGame game = Host.play();
        Actor enemy = (Actor) game.placedCreatures.elementAt(1);
        Host.strikeDown(game, enemy);
        Host.press(Host.LEFT, Host.LEFT); // turns away; the level goes on
        // Position and hearts after the strike, compared with the loaded hero below.
        short x = game.hero.stats[0], hp = game.hero.stats[3];
        Host.save();
        Host.leave();

        Host.press(Host.DOWN, Host.FIRE); // a new game forgets the level
        Host.waitForPhase(9);
        Host.leave();

        Host.press(Host.FIRE);
        Host.waitForPhase(4);
        assertEquals(0, game.packedCounter(2, 0, false));
        assertEquals(x, game.hero.stats[0]);
        assertEquals(hp, game.hero.stats[3]);
        assertEquals(3, game.placedCreatures.size());
        Actor restored = (Actor) game.placedCreatures.elementAt(1);
        // The struck enemy comes back fallen, with state[11] at -1 and no hearts, rather than
        // fresh.
        assertEquals(-1, restored.state[11]);
        assertEquals(0, restored.stats[3]);
    }
}
