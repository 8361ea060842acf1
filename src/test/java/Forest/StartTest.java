/*
 * Checks the intro and main menu. The intro's tick counts down on its own, and a key cuts it to 5
 * or less. The main menu draws the left soft key's mark in the bottom-left corner, and its cursor
 * wraps over four entries.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void introCountsDownAKeyShortensItAndTheMainMenuFollows() throws Exception {
        final ForestCanvas canvas = Host.canvas();
        assertEquals(0, Host.state());
        // The intro starts in state 0, and its tick is sampled here so the countdown can be seen
        // to fall below it.
        final int start = (Integer) Host.get(canvas, "tick");
        Host.waitUntil("the countdown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) Host.get(canvas, "tick") < start;
            }
        });
        canvas.keyPressed(Host.FIRE);
        assertTrue((Integer) Host.get(canvas, "tick") <= 5);

        Host.mainMenu();
        // the left soft key's mark is drawn in the bottom-left corner
        Image screen = Image.createImage(ForestCanvas.screenWidth, ForestCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Reads one pixel 4 in from the left edge and 4 above the bottom; the mask drops alpha
        // before comparing the RGB value.
        screen.getRGB(pixel, 0, 1, 4, ForestCanvas.screenHeight - 4, 1, 1);
        assertEquals(0x9e9e9e, pixel[0] & 0xffffff);

        // the cursor wraps at both ends
        Host.press(Host.UP);
        // From entry 0, UP wraps to the last of four entries, index 3, and DOWN wraps back to 0.
        assertEquals(3, Host.get(canvas, "cursor"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.get(canvas, "cursor"));
    }
}
