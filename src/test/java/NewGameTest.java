import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameStartsStageOneOnTheBattleScreen() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the new game screen", () -> Emulator.screen() == 9);
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        Emulator.press('5');
        Emulator.waitFor("the battle", () -> Emulator.screen() == 5);
        assertEquals(1, Emulator.get("BattleCanvas", "difficulty"));
    }
}
