package snow;

import com.zenvevo.meat.GameCanvas;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts snow.SnowMIDlet headless in MicroEmulator, as a phone does, and drives its
 * canvas with key codes. Each test class runs in its own JVM, so each starts the MIDlet once.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    static SnowMenuCanvas start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "snow.SnowMIDlet"});
        waitFor("the title screen", new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.instance != null && get(GameCanvas.instance, "titleScreen") != null;
            }
        });
        return (SnowMenuCanvas) GameCanvas.instance;
    }

    static void tap(int key) {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Reads a field the game keeps private, from the object's class or a superclass. */
    static Object get(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
