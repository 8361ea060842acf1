package Forest;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet the way the host does, headless, in this JVM, and hands back the ForestCanvas
 * that CatMID created. Surefire gives each test class a JVM of its own.
 */
final class Host {

    private static ForestCanvas canvas;

    static synchronized ForestCanvas canvas() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Forest.CatMID"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof ForestCanvas); i++) {
                Thread.sleep(50);
            }
            canvas = (ForestCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
