/*
 * Tests single Actor rules on the creatures and hero of a started level: frame set choice, threat
 * range, strikes, hurt immunity and capture. All tests share one static game and hero, so each
 * resets what it touches. creature() restores state and health and places the creature 16 px ahead
 * of the hero. The last tests undo the equipment and capture marks they set. Strike boxes come
 * from around(), which turns map pixels into screen pixels.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Actor, on level 0 started while the main menu waits, so no tick moves the actors. */
public class ActorRulesTest {

    private static ForestGame game;
    private static PlayerActor hero;

    /**
     * Builds one game for the whole class: fresh state, level number set, level started, and the
     * hero read only after startLevel.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Host.mainMenu();
        game = Host.game();
        game.resetGameState();
        game.currentLevel = 1;
        game.startLevel();
        hero = game.hero;
    }

    /**
     * Takes a placed creature and idles it. It clears state[17] and state[18] (the flag a capture
     * sets to 1) and refills stats[3] to stats[5]. It then puts the creature 16 px right of the
     * hero facing direction 1, where isThreatenedBy holds.
     */
    private static Actor creature(int index) {
        Actor actor = (Actor) game.placedCreatures.elementAt(index);
        actor.setState(1, Actor.ACTION_IDLE);
        actor.state[17] = 0;
        actor.state[18] = 0;
        actor.stats[3] = actor.stats[5];
        Host.place(actor, hero.stats[0] + 16, hero.stats[1], 1);
        return actor;
    }

    /** A small box on the actor, in screen coordinates as strikes are. */
    private static short[] around(Actor actor) {
        // Adds the view offsets that centerViewOn leaves in scratch[6] and scratch[7]; the box is
        // 4 px square.
        int x = actor.stats[0] + game.scratch[6], y = actor.stats[1] + game.scratch[7];
        return new short[] {(short) (x - 2), (short) (y - 2), (short) (x + 2), (short) (y + 2)};
    }

    @Test
    public void theFrameSetFollowsActionAndDirection() {
        Actor enemy = creature(1);
        // A nonzero frame counter first, so the test can see setState reset it.
        enemy.state[10] = 3;
        enemy.setState(1, Actor.ACTION_ATTACK);
        // Set 5 = 2 * 2 + 1, the attack row of ResourceGenerator.actorFrames for direction 1.
        assertEquals(5, enemy.state[11]);
        assertEquals(0, enemy.state[10]);
        enemy.setState(7, Actor.ACTION_IDLE);
        assertTrue(enemy.state[13] >= 0 && enemy.state[13] <= 3);
    }

    @Test
    public void anEnemyFeelsThreatenedOnlyFacingTheOtherAtStrikingRange() {
        Actor enemy = creature(1);
        // Only this case counts as a threat. Turning to direction 0, moving to 8 or 32 px, rising
        // 25 px or setting state[17] to 2 each removes it.
        assertTrue(enemy.isThreatenedBy(hero));
        enemy.state[13] = 0;
        assertFalse(enemy.isThreatenedBy(hero));
        Host.place(enemy, hero.stats[0] + 8, hero.stats[1], 1);
        assertFalse(enemy.isThreatenedBy(hero));
        Host.place(enemy, hero.stats[0] + 32, hero.stats[1], 1);
        assertFalse(enemy.isThreatenedBy(hero));
        Host.place(enemy, hero.stats[0] + 16, hero.stats[1] - 25, 1);
        assertFalse(enemy.isThreatenedBy(hero));
        Host.place(enemy, hero.stats[0] + 16, hero.stats[1], 1);
        enemy.state[17] = 2;
        assertFalse(enemy.isThreatenedBy(hero));
    }

    @Test
    public void aStruckEnemyLosesHpAndFallsAtZero() {
        Actor enemy = creature(1);
        // A box around the enemy with power 1 costs exactly 1 hp, while a box at the screen corner
        // misses.
        assertTrue(enemy.checkStrike(around(enemy), 1, false));
        assertEquals(enemy.stats[5] - 1, enemy.stats[3]);
        assertFalse(enemy.checkStrike(new short[] {0, 0, 1, 1}, 1, false));
        // reduceHp(5) on the remaining hp ends at 0 and switches to ACTION_DIE, and a fallen enemy
        // can no longer be struck.
        enemy.reduceHp(5);
        assertEquals(0, enemy.stats[3]);
        assertEquals(Actor.ACTION_DIE, enemy.state[14]);
        assertFalse(enemy.checkStrike(around(enemy), 1, false));
    }

    @Test
    public void theHeroTakesOneBlowAndIsSparedUntilItRecovers() {
        // Resets the hero's facing and action, since other tests share it.
        Host.place(hero, hero.stats[0], hero.stats[1], 0);
        hero.setState(0, Actor.ACTION_IDLE);
        short hp = hero.stats[3] = hero.stats[5];
        assertTrue(hero.checkStrike(around(hero), 1, false));
        assertEquals(hp - 1, hero.stats[3]);
        assertEquals(Actor.ACTION_HURT, hero.state[14]);
        // While hurt, the same strike is refused and costs nothing.
        assertFalse(hero.checkStrike(around(hero), 1, false));
        assertEquals(hp - 1, hero.stats[3]);
        // Idles the hero again so later tests find it standing.
        hero.setState(0, Actor.ACTION_IDLE);
    }

    @Test
    public void onlyCreaturesWithoutTheCaptureMarkCanBeCaptured() throws Exception {
        Actor still = creature(0);
        // With stats[0xa] at 1 the strike lands but state[18] stays 0.
        still.stats[0xa] = 1;
        assertTrue(still.checkStrike(around(still), 0, true));
        assertEquals(0, still.state[18]);
        still.stats[0xa] = 0;
        still.stats[6] = 1; // always succeeds
        assertTrue(still.checkStrike(around(still), 0, true));
        assertEquals(1, still.state[18]);
        // a captured creature with speed gets the companion's equipment bonus
        short[][] owned = (short[][]) Host.get(game, "ownedCounts");
        owned[19][0] = 1; // companion: strength +1
        // Creature 0 is level 0's type-5 creature, a type ResourceGenerator gives speed 0, and it
        // gets no bonus. A captured enemy gets +1 from owned[19].
        assertEquals(still.stats[7], still.getSpeed());
        Actor enemy = creature(1);
        enemy.state[18] = 1;
        assertEquals(enemy.stats[7] + 1, enemy.getSpeed());
        // Undoes the item and the capture flags, since the game is shared by the whole class.
        owned[19][0] = 0;
        enemy.state[18] = still.state[18] = 0;
    }
}
