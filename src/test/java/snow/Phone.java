package snow;

import com.zenvevo.meat.DrawableGroup;
import com.zenvevo.meat.GameCanvas;
import com.zenvevo.meat.Sprite;
import com.zenvevo.meat.TextLabel;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts snow.SnowMIDlet headless in MicroEmulator, as a phone does, and drives its
 * canvas with key codes. Each test class runs in its own JVM, so each starts the MIDlet once.
 */
class Phone {
    /**
     * These are the key codes the canvas receives. A digit is passed as its char, since '1' is 49,
     * the MIDP code for the 1 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    static SnowMenuCanvas start() throws Exception {
        // The system class loader shares GameCanvas.instance and the game classes with the test,
        // so the cast and field reads work.
        Headless.main(new String[] {"--usesystemclassloader", "snow.SnowMIDlet"});
        waitFor("the title screen", new Condition() {
            public boolean holds() throws Exception {
                // The instance is set before the title screen exists, so both are checked.
                return GameCanvas.instance != null && get(GameCanvas.instance, "titleScreen") != null;
            }
        });
        return (SnowMenuCanvas) GameCanvas.instance;
    }

    /** Starts the MIDlet, picks a new game and waits for the penguin to stand in level 1. */
    static LevelScene newGame() throws Exception {
        start();
        tap('1');
        LevelScene level = level();
        standing(level);
        return level;
    }

    /** Waits for the current screen to be a LevelScene in play and returns it. */
    static LevelScene level() throws Exception {
        final Object[] screen = new Object[1];
        waitFor("a level in play", new Condition() {
            public boolean holds() throws Exception {
                screen[0] = get(GameCanvas.instance, "currentScreen");
                // The screen is a LevelScene before it has a player, so the player is checked too.
                return screen[0] instanceof LevelScene && ((LevelScene) screen[0]).player != null;
            }
        });
        return (LevelScene) screen[0];
    }

    /** Waits until the penguin shows and stands on the ground. */
    static void standing(final LevelScene level) throws Exception {
        waitFor("the penguin standing", new Condition() {
            public boolean holds() throws Exception {
                SnowGame penguin = level.player;
                // Bit 1 of flags is set once the penguin shows.
                return penguin != null && (penguin.flags & 1) != 0 && Boolean.TRUE.equals(get(penguin, "grounded"));
            }
        });
    }

    /** Waits until the group shows a label with this text. */
    static void shows(final DrawableGroup group, final String text) throws Exception {
        waitFor("the message '" + text + "'", new Condition() {
            public boolean holds() throws Exception {
                // Only the group's direct children are searched.
                for (Sprite s = (Sprite) get(group, "firstChild"); s != null; s = s.nextSibling) {
                    Object frame = s.getActor().getCurrentFrame();
                    if (frame instanceof TextLabel && text.equals(get(frame, "text"))) return true;
                }
                return false;
            }
        });
    }

    /** Taps each digit of the string in turn. */
    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) tap(digits.charAt(i));
    }

    /** Walks the standing penguin with the key until something kills it; returns that penguin. */
    static SnowGame walkIntoDanger(final LevelScene level, int key) throws Exception {
        standing(level);
        SnowGame penguin = level.player;
        GameCanvas.instance.keyPressed(key);
        waitFor("the penguin to be hit", new Condition() {
            // Releases the key only after the hit, so the next walk starts with no key down.
            public boolean holds() { return level.state == 4; }
        });
        GameCanvas.instance.keyReleased(key);
        return penguin;
    }

    static void hold(int key, long millis) throws Exception {
        GameCanvas.instance.keyPressed(key);
        // Holding is measured in wall time, so the distance covered depends on the tick rate.
        Thread.sleep(millis);
        GameCanvas.instance.keyReleased(key);
    }

    static int intOf(Object owner, String name) throws Exception {
        // Throws if the field holds null or anything other than an Integer.
        return ((Integer) get(owner, name)).intValue();
    }

    /**
     * Presses and releases a key, then waits until the game loop has taken both from its queue
     * and handled them: it counts the tick after it dispatches keys.
     */
    static void tap(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        // The tick is read after both presses are queued, so a later tick with an empty queue has
        // handled them.
        final int tick = intOf(GameCanvas.instance, "tickCount");
        waitFor("the keys to be handled", new Condition() {
            public boolean holds() throws Exception {
                return intOf(GameCanvas.instance, "queueSize") == 0 && intOf(GameCanvas.instance, "tickCount") > tick;
            }
        });
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Gives up after 20 s and reports what it was waiting for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 5 ms.
            Thread.sleep(5);
        }
    }

    /** Reads a field the game keeps private, from the object's class or a superclass. */
    static Object get(Object owner, String name) throws Exception {
        // Walks up the superclasses, so a field declared in a base class is found. A subclass
        // field of the same name wins.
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
