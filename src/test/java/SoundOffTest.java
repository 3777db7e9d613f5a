/*
 * Answers the sound prompt with the right soft key and checks that the title follows with
 * BattleCanvas music turned off.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundOffTest {
    @Test
    public void soundPromptNoTurnsMusicOff() throws Exception {
        Emulator.start();
        Emulator.waitFor("the sound prompt", () -> Emulator.screen() == 12);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the title", () -> Emulator.screen() == 2);
        assertFalse((Boolean) Emulator.get("BattleCanvas", "musicEnabled"));
    }
}
