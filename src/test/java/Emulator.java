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
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GMIDlet"});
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

    /** From the main menu, a new game through its opening conversation to the player's turn. */
    static void newGame() throws Exception {
        waitFor("the rows to settle", () -> ((Integer) get(menu(), "phase")) == 1);
        press(FIRE);
        waitFor("the new game screen", () -> screen() == 9);
        waitFor("the rows to settle", () -> ((Integer) get(menu(), "phase")) == 1);
        press(FIRE);
        waitFor("the opening conversation", () -> screen() == 5 && num("GameUtil", "dialogueMode") == 1);
        throughConversation();
        waitFor("the player's turn", () -> num(current(), "flow") == 0);
    }

    /**
     * Continues a game saved at stage: the record is written as the game writes it when a stage
     * starts, then the new game screen's second row loads it. Starts and ends on the main menu's
     * side: the stage's opening conversation is paged through.
     */
    static void continueAt(int stage) throws Exception {
        set("BattleCanvas", "stageNumber", stage);
        Object canvas = current();
        java.lang.reflect.Method save = canvas.getClass().getDeclaredMethod("saveRecord");
        save.setAccessible(true);
        save.invoke(canvas);
        waitFor("the rows to settle", () -> ((Integer) get(menu(), "phase")) == 1);
        press(FIRE);
        waitFor("the new game screen", () -> screen() == 9);
        waitFor("the rows to settle", () -> ((Integer) get(menu(), "phase")) == 1);
        press(DOWN);
        press(FIRE);
        waitFor("the opening conversation", () -> screen() == 5 && num("GameUtil", "dialogueMode") == 1);
        throughConversation();
        waitFor("the player's turn", () -> num(current(), "flow") == 0);
    }

    /**
     * Every ready unit of the player's waits; then the other sides play, conversations paged on,
     * until the player's next turn or the stage's result.
     */
    static void endTurn() throws Exception {
        waitAll();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (num(current(), "result") != 0
                    || num(current(), "activeSide") == 0 && num(current(), "flow") == 0 && num("GameUtil", "dialogueMode") == 0) {
                return;
            }
            if (num("GameUtil", "dialogueMode") != 0) {
                press(FIRE);
            }
            Thread.sleep(FRAME);
        }
        throw new AssertionError("the other sides do not finish");
    }

    /** Every ready unit of the player's waits, which hands the turn on. */
    static void waitAll() throws Exception {
        for (int i = readyUnit(); i >= 0; i = readyUnit()) {
            Object unit = unit(i);
            Object cursor = cursor();
            while (num(cursor, "mapCol") != num(unit, "mapCol")) {
                press(num(cursor, "mapCol") < num(unit, "mapCol") ? RIGHT : LEFT);
            }
            while (num(cursor, "mapRow") != num(unit, "mapRow")) {
                press(num(cursor, "mapRow") < num(unit, "mapRow") ? DOWN : UP);
            }
            // Wait is the command list's last row.
            press(FIRE);
            press(UP);
            press(FIRE);
            waitFor("the unit to wait", () -> num(unit, "state") == 9);
            waitFor("the unit's action to end", () -> num(current(), "flow") != 9);
        }
    }

    /** A unit of the player's that may still act, or -1. */
    private static int readyUnit() {
        Object[] units = (Object[]) get(get(current(), "world"), "units");
        for (int i = 0; i < units.length; i++) {
            if (num(units[i], "team") == 0 && num(units[i], "state") == 0 && num(units[i], "unitKind") <= 1
                    && (Boolean) get(units[i], "visible")) {
                return i;
            }
        }
        return -1;
    }

    static Object[] units() {
        return (Object[]) get(get(current(), "world"), "units");
    }

    /** Pages through the open conversation until it closes. */
    static void throughConversation() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (num("GameUtil", "dialogueMode") != 0 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        if (num("GameUtil", "dialogueMode") != 0) {
            throw new AssertionError("the conversation does not close");
        }
    }

    /** Back to the main menu from a battle, if one is on. */
    static void toMainMenu() throws Exception {
        if (screen() == 5) {
            backToMainMenu();
        }
    }

    /**
     * Selects the unit under the cursor, picks move, steers up steps cells and confirms; returns
     * once the unit stands there with its commands open.
     */
    static void moveUp(int steps) throws Exception {
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < steps; i++) {
            press(UP);
        }
        press(FIRE);
        waitFor("the command list after the walk", () -> num(current(), "panel") == 1);
    }

    /** Pages through conversations until the stage's result shows; returns the result. */
    static int untilResult() throws Exception {
        waitFor("the result", () -> {
            if (num("GameUtil", "dialogueMode") != 0) {
                press(FIRE);
            }
            return num(current(), "result") != 0;
        });
        return num(current(), "result");
    }

    /** The in-game menu's last row, back to the main menu. */
    static void backToMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor("the in-game menu", () -> screen() == 20);
        press(UP);
        press(FIRE);
        waitFor("the main menu", () -> screen() == 4);
    }

    /** Unit i of the battle map. */
    static Object unit(int i) {
        return units()[i];
    }

    static Object cursor() {
        return get(current(), "cursor");
    }

    static int num(Object target, String name) {
        return (Integer) get(target, name);
    }

    static int num(String cls, String name) {
        return (Integer) get(cls, name);
    }

    /** Presses fire until the acting unit's action is over and the player may act again. */
    static void waitForPlayer() throws Exception {
        waitFor("the player's turn", () -> num(current(), "flow") == 0 && num("GameUtil", "dialogueMode") == 0);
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
        return (Integer) get(current(), "screen");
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
        set(type(cls), null, name, value);
    }

    static void set(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    private static void set(Class<?> cls, Object target, String name, Object value) {
        try {
            field(cls, name).set(target, value);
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
