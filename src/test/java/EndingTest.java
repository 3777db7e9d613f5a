import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    /**
     * Stage 22, the last: the enemy's general (unit 3, at 4, 1) is left with 1 hp, and the player's
     * general takes it with tactic 1 from 4, 4.
     */
    @Test
    public void winningTheLastStageShowsTheEndingThenTheTitle() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.continueAt(22);
        Emulator.set(Emulator.unit(3), "hp", 1);
        Emulator.moveUp(3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("won", 1, Emulator.untilResult());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the ending", () -> Emulator.screen() == 10);
        Emulator.frames(30);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the title after the ending", () -> Emulator.screen() == 2);
    }
}
