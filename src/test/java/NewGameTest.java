/*
 * Starts a new game from the main menu's first row, where key '5' leads on to the opening
 * conversation. It then checks that stage one is loaded: stage number 1, map width 10 and six
 * units.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageOneAndItsOpeningConversation() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the new game screen", () -> Emulator.screen() == 9);
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        Emulator.press('5');
        Emulator.waitFor("the opening conversation", () -> Emulator.screen() == 5 && Emulator.num("GameUtil", "dialogueMode") == 1);
        assertEquals(1, Emulator.get("BattleCanvas", "stageNumber"));
        assertEquals(10, Emulator.get("BattleMap", "mapWidth"));
        assertEquals(6, ((Object[]) Emulator.get(Emulator.get(Emulator.current(), "world"), "units")).length);
        Emulator.throughConversation();
        // After the conversation, the test takes flow 0 with activeSide 0 as the player's turn.
        Emulator.waitFor("the player's turn", () -> Emulator.num(Emulator.current(), "flow") == 0);
        assertEquals(0, Emulator.num(Emulator.current(), "activeSide"));
    }
}
