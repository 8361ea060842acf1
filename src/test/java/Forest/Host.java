package Forest;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet the way the host does, headless, in this JVM, and drives the ForestCanvas that
 * CatMID created with key codes. Surefire gives each test class a JVM of its own.
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ForestCanvas canvas;

    static synchronized ForestCanvas canvas() throws Exception {
        if (canvas == null) {
            if (MIDletBridge.getMicroEmulator() == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Forest.CatMID"});
            }
            final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            waitUntil("the canvas is shown", new Callable<Boolean>() {
                public Boolean call() {
                    return Display.getDisplay(midlet).getCurrent() instanceof ForestCanvas;
                }
            });
            canvas = (ForestCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Starts the MIDlet again in the same host and its record store, as the phone does after a quit. */
    static ForestCanvas restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = null;
        return canvas();
    }

    /** Boots, skips the intro with a key and waits for the main menu. */
    static ForestCanvas mainMenu() throws Exception {
        ForestCanvas c = canvas();
        if (state() == 0) {
            c.keyPressed(FIRE);
            c.keyPressed(FIRE);
        }
        waitUntil("the main menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 100;
            }
        });
        menu();
        return c;
    }

    /** Waits until a menu is shown and reads keys. */
    static void menu() throws Exception {
        waitUntil("a menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(canvas, "menuOptions") != null;
            }
        });
        Thread.sleep(100);
    }

    /** New game from the main menu: the level map. */
    static ForestGame newGame() throws Exception {
        mainMenu();
        press(DOWN, FIRE);
        waitForPhase(9);
        return game();
    }

    /** New game, then map entry 1: level 0. */
    static ForestGame play() throws Exception {
        newGame();
        press(RIGHT, FIRE);
        waitForPhase(4);
        return game();
    }

    /** Presses and releases each key, waiting until the canvas has read it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            waitUntil("key " + key + " is read", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ((Integer) get(canvas, "keyCode")) == 0;
                }
            });
            Thread.sleep(120);
        }
    }

    /** In the shop, Enter opens the buy menu and Enter again buys; returns the message shown, closed with a key. */
    static String buy() throws Exception {
        press(FIRE, FIRE);
        String message = dialog();
        press(FIRE);
        return message;
    }

    /** Pause menu: save, and close the "saved" line. */
    static void save() throws Exception {
        press(SOFT_LEFT);
        menu();
        press(FIRE);
        dialog();
        press(FIRE);
    }

    /** Pause menu: back to the main menu without saving. */
    static void leave() throws Exception {
        press(SOFT_LEFT);
        menu();
        press(DOWN, DOWN, FIRE);
        dialog();
        press(SOFT_RIGHT);
        mainMenu();
    }

    /** Puts the enemy in front of the hero and strikes until it has fallen. */
    static void strikeDown(ForestGame game, Actor enemy) throws Exception {
        for (int tries = 0; tries < 20 && enemy.state[11] != -1; tries++) {
            standUp(game);
            place(enemy, game.hero.stats[0] + 16, game.hero.stats[1], 1);
            game.dirtyFlags |= 2;
            press(FIRE);
            for (int i = 0; i < 8 && enemy.state[11] != -1; i++) {
                standUp(game);
                Thread.sleep(50);
            }
        }
    }

    /** The enemy strikes back: keeps the hero and its companion standing. */
    private static void standUp(ForestGame game) {
        game.hero.stats[3] = game.hero.stats[5];
        Actor companion = game.findActiveCreature();
        if (companion != null) {
            companion.stats[3] = companion.stats[5];
        }
    }

    /** Moves an actor to a pixel position, facing the given direction. */
    static void place(Actor actor, int x, int y, int direction) {
        actor.stats[0] = (short) x;
        actor.stats[1] = (short) y;
        actor.state[0] = (byte) (x / 16);
        actor.state[1] = (byte) (y / 16);
        actor.state[13] = (byte) direction;
    }

    static byte state() throws Exception {
        return (Byte) get(canvas, "state");
    }

    static ForestGame game() throws Exception {
        return (ForestGame) get(canvas, "game");
    }

    static int phase() throws Exception {
        return game().packedCounter(0, 0, false);
    }

    static void waitForPhase(final int phase) throws Exception {
        waitUntil("phase " + phase, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 101 && phase() == phase;
            }
        });
    }

    /** Waits until a dialog has slid in and reads keys, and returns its text. */
    static String dialog() throws Exception {
        waitUntil("a dialog", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(canvas, "textLines") != null
                        && (Short) get(canvas, "viewY") == ForestCanvas.screenHeight - (Short) get(canvas, "viewHeight") - 4;
            }
        });
        Thread.sleep(100);
        String text = "";
        for (String line : (String[]) get(canvas, "textLines")) {
            text += line;
        }
        return text;
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", cursor " + get(canvas, "cursor")
                + (get(canvas, "textLines") != null ? ", a dialog" : "") + ")");
    }

    static Object get(Object target, String name) throws Exception {
        // a class stands for its static fields
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
