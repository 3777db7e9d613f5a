/*
 * Drives the main menu and the screens it opens through the Emulator helper, then checks game
 * fields read back by name from classes such as BattleCanvas and GameUtil. Each test calls open to
 * pick a row, works that screen with key presses, and returns to the main menu. All tests share
 * one running MIDlet, so each must end where the next expects to begin. backOnMainMenu checks this
 * after every test: the main menu is showing, its rows are at phase 1, and the screen stack is
 * empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu with the cursor on the first row. */
public class MenuTest {
    /**
     * The game starts only once for the whole class, so state one test changes, such as the
     * tripled help text or a flipped dataLoaded, carries into the tests after it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMainMenu();
    }

    @After
    public void backOnMainMenu() throws Exception {
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        assertEquals("the screen stack is empty again", 0, Emulator.get(Emulator.current(), "stackSize"));
    }

    /** Moves the main menu cursor down to row and picks it. */
    private static void open(int row, int screen) throws Exception {
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        // Rows count from 0 at the top, so open(2, 8) presses DOWN twice before FIRE.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Checking the cursor before FIRE means a lost key press fails here instead of opening
        // some other screen.
        assertEquals(row, Emulator.get(Emulator.menu(), "menuCursor"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("screen " + screen, () -> Emulator.screen() == screen);
    }

    private static int[] helpPage() {
        // This is row 0 of GameUtil.textState; the tests read its index 7 as the help page shown,
        // with 0 for the first page.
        return ((int[][]) Emulator.get("GameUtil", "textState"))[0];
    }

    @Test
    public void settingsToggleAtOnceAndBackRestoresBothRows() throws Exception {
        open(1, 6);
        Emulator.press(Emulator.LEFT);
        // On the first row, LEFT takes effect with no confirm: music goes off and frameTicks
        // becomes 4 straight away.
        assertFalse((Boolean) Emulator.get("BattleCanvas", "musicEnabled"));
        assertEquals(4, Emulator.get("BattleCanvas", "frameTicks"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
        assertTrue((Boolean) Emulator.get("BattleCanvas", "musicEnabled"));

        open(1, 6);
        Emulator.press(Emulator.LEFT);
        // Moving to the second row before backing out still restores the first row's change.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
        assertTrue("back with the cursor on the second row", (Boolean) Emulator.get("BattleCanvas", "musicEnabled"));

        open(1, 6);
        // The expected value is taken from dataLoaded's current state, so the check holds
        // whichever way earlier tests left it.
        boolean loaded = (Boolean) Emulator.get("BattleCanvas", "dataLoaded");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // FIRE confirms instead of backing out, so the second row's toggle is kept.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
        assertEquals("confirm keeps the second row's new value", !loaded, Emulator.get("BattleCanvas", "dataLoaded"));
    }

    @Test
    public void helpTurnsPagesWithDigitKeysAndZeroLeaves() throws Exception {
        // Three times the help text spans two pages or more, whatever widths the machine's fonts give.
        StringBuffer help = (StringBuffer) Emulator.get("GameUtil", "helpText");
        String once = help.toString();
        // The buffer is changed in place, so the longer text stays for any later test in the
        // class.
        help.append(once).append(once);
        open(2, 8);
        Emulator.press('8');
        Emulator.press('8');
        assertEquals(1, helpPage()[7]);
        Emulator.press('2');
        Emulator.press('2');
        assertEquals(0, helpPage()[7]);
        Emulator.press('0');
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
    }

    @Test
    public void pageBackOnTheFirstHelpPageStaysThere() throws Exception {
        open(2, 8);
        // Paging back from the first page neither leaves help nor moves off page 0.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(8, Emulator.screen());
        assertEquals(0, helpPage()[7]);
        assertEquals(0, helpPage()[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void newGameScreenGoesBackToMainMenu() throws Exception {
        open(0, 9);
        // The new game screen reads its rows through the same menu fields, so it too must reach
        // phase 1 before DOWN moves its cursor.
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.get(Emulator.menu(), "menuCursor"));
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void hidingTheGamePausesItUntilTheRightSoftKey() throws Exception {
        Display display = Display.getDisplay(Emulator.midlet());
        Displayable game = (Displayable) Emulator.current();
        // Covering the game with another Displayable and then showing it again is enough to pause
        // it.
        display.setCurrent(new Form("call"));
        Emulator.waitFor("another screen", () -> Emulator.current() != game);
        display.setCurrent(game);
        Emulator.waitFor("the game again", () -> Emulator.current() == game);
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get("BattleCanvas", "paused"));
        Emulator.press(Emulator.FIRE);
        assertTrue("other keys keep the pause", (Boolean) Emulator.get("BattleCanvas", "paused"));
        assertEquals(4, Emulator.screen());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse((Boolean) Emulator.get("BattleCanvas", "paused"));
    }
}
