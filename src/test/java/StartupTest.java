/*
 * Once the title is reached, music is on; when the title's rows reach phase 2, RIGHT opens the
 * main menu with its cursor on the first row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void soundPromptYesTurnsMusicOnAndTitleLeadsToMainMenu() throws Exception {
        Emulator.startAtTitle();
        assertTrue((Boolean) Emulator.get("BattleCanvas", "musicEnabled"));
        Emulator.waitFor("the title prompt", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 2);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the main menu", () -> Emulator.screen() == 4);
        assertEquals(0, Emulator.get(Emulator.menu(), "menuCursor"));
    }
}
