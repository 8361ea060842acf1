/*
 * Drives the pause menu opened by the left soft key. On the map, the right soft key closes it
 * again. In a level, its options are the lines of strings[1]: the first saves and shows a notice,
 * the second turns sound off or back on, and the third asks whether to save before going to the
 * main menu.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseMenuSavesTogglesSoundAndReturnsToTheMainMenu() throws Exception {
        ForestGame game = Host.newGame();
        ForestCanvas canvas = Host.canvas();
        // on the map F1 opens it, F2 closes it again
        pause();
        Host.press(Host.SOFT_RIGHT);
        assertEquals(9, Host.phase());

        Host.press(Host.RIGHT, Host.FIRE);
        Host.waitForPhase(4);
        pause();
        // The options must match splitLines applied to strings[1], line for line.
        assertArrayEquals(canvas.splitLines(canvas.strings[1]), (String[]) Host.get(canvas, "menuOptions"));
        Host.press(Host.FIRE);
        assertEquals(canvas.getLine(canvas.strings[4], 4), Host.dialog());
        Host.press(Host.FIRE);

        pause();
        Host.press(Host.DOWN, Host.FIRE);
        assertFalse(ForestGame.soundOn);
        // Turning sound off also leaves the music Player out of the STARTED state.
        assertTrue(((Player) Host.get(game, "music")).getState() != Player.STARTED);
        pause();
        Host.press(Host.DOWN, Host.FIRE);
        assertTrue(ForestGame.soundOn);

        // main menu: asks whether to save first
        pause();
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(canvas.strings[7], Host.dialog());
        // below at least two rows of text the box keeps a row for its buttons
        int textHeight = Math.max(((String[]) Host.get(canvas, "textLines")).length, 2) * canvas.lineHeight;
        assertEquals(textHeight + canvas.lineHeight + 8, (short) (Short) Host.get(canvas, "viewHeight"));
        Host.press(Host.FIRE);
        Host.mainMenu();
    }

    /**
     * Opens the pause menu and waits until Host reports it shown.
     */
    private static void pause() throws Exception {
        Host.press(Host.SOFT_LEFT);
        Host.menu();
    }
}
