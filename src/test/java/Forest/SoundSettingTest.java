/*
 * Turns sound off from the pause menu, saves, leaves and quits. It then restarts and checks that
 * sound is still off at the main menu, so the setting is saved and read back at start-up.
 */
package Forest;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundSettingTest {

    @Test
    public void theSoundSettingIsSavedAndReadAtTheNextStart() throws Exception {
        Host.newGame();
        Host.press(Host.SOFT_LEFT);
        Host.menu();
        Host.press(Host.DOWN, Host.FIRE);
        assertFalse(ForestGame.soundOn);
        Host.save();
        Host.leave();
        // UP then FIRE picks the last main-menu entry, which quits.
        Host.press(Host.UP, Host.FIRE);

        ForestGame.soundOn = true; // as a fresh start has it before the save is read
        Host.restart();
        Host.mainMenu();
        assertFalse(ForestGame.soundOn);
    }
}
