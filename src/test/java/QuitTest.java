/*
 * Checks that the main menu's last row, index 3, reached from the first by one UP press, ends the
 * MIDlet and clears GameUtil.running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void lastMainMenuRowEndsTheMidlet() throws Exception {
        Emulator.startAtMainMenu();
        // Up from the first row wraps to the last one.
        Emulator.press(Emulator.UP);
        assertEquals(3, Emulator.get(Emulator.menu(), "menuCursor"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> !"GMIDlet".equals(Emulator.midlet().getClass().getName()));
        assertEquals(false, Emulator.get("GameUtil", "running"));
    }
}
