/*
 * Picks the last main-menu entry and checks that the MIDlet ends. CatMID's static instance is
 * cleared, the canvas thread stops, the canvas's quitting flag is set, and the emulator no longer
 * runs CatMID.
 */
package Forest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitEndsTheMidlet() throws Exception {
        ForestCanvas canvas = Host.mainMenu();
        final Thread loop = (Thread) Host.get(canvas, "thread");
        // UP from entry 0 wraps to the last entry, 3 as the start test shows, which quits.
        Host.press(Host.UP, Host.FIRE);
        Host.waitUntil("the MIDlet ends", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(CatMID.class, "instance") == null && !loop.isAlive();
            }
        });
        assertTrue((Boolean) Host.get(canvas, "quitting"));
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof CatMID);
    }
}
