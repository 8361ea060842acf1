/*
 * Opens help twice from the main menu through its third entry (two DOWNs). Each time it must be
 * state 3, with several lines and pages. DOWN and UP move the cursor there, and FIRE the first
 * time and the right soft key the second time each lead back to the main menu.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpScrollsAndClosesWithEnterOrTheRightSoftKey() throws Exception {
        ForestCanvas canvas = Host.mainMenu();
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(3, Host.state());
        assertTrue(((String[]) Host.get(canvas, "helpText")).length > 1);
        assertTrue((Integer) Host.get(canvas, "pageCount") > 1);
        Host.press(Host.DOWN);
        assertEquals(1, Host.get(canvas, "cursor"));
        Host.press(Host.UP);
        assertEquals(0, Host.get(canvas, "cursor"));
        Host.press(Host.FIRE);
        Host.mainMenu();

        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(3, Host.state());
        Host.press(Host.SOFT_RIGHT);
        Host.mainMenu();
    }
}
