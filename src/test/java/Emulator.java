import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside this JVM, as a MIDlet suite loaded from target/classes by
 * the emulator's MIDlet class loader, presses keys on the current screen through the emulator's
 * display, and reads the game's fields through that class loader. Each test class runs in a JVM
 * of its own (see the surefire settings), so each starts the game afresh.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final long FRAME = 83;

    private static ClassLoader loader;

    static void start() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "GMIDlet"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMIDlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the main canvas is shown", () -> "BattleCanvas".equals(current().getClass().getName()));
    }

    /** Starts the game and answers the sound prompt, so the title is on screen. */
    static void startAtTitle() throws Exception {
        start();
        waitFor("the sound prompt", () -> screen() == 12);
        press(FIRE);
        waitFor("the title", () -> screen() == 2);
    }

    /** Starts the game and goes on to the main menu, ready for input. */
    static void startAtMainMenu() throws Exception {
        startAtTitle();
        // The title takes a key once its prompt blinks.
        waitFor("the title prompt", () -> ((Integer) get(menu(), "phase")) == 2);
        press(FIRE);
        waitFor("the main menu", () -> screen() == 4);
        waitFor("the rows to settle", () -> ((Integer) get(menu(), "phase")) == 1);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** The shown screen's code, as BattleCanvas dispatches it. */
    static int screen() {
        return (Integer) get(current(), "state");
    }

    static Object menu() {
        return get(current(), "menu");
    }

    /** A key pressed for two frames, then released. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(2 * FRAME);
        display.keyReleased(keyCode);
        Thread.sleep(2 * FRAME);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * FRAME);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of the game class cls. */
    static Object get(String cls, String name) {
        return read(type(cls), null, name);
    }

    static Object get(Object target, String name) {
        return read(target.getClass(), target, name);
    }

    static void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Class<?> cls, Object target, String name) {
        try {
            return field(cls, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + cls);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
