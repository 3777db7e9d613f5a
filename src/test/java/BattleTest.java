/*
 * Drives the stage 1 player turn through the emulator harness. The class-wide start brings the
 * game to the main menu once; before each test it goes back there and plays a fresh new game
 * through its opening conversation, so every test begins on the player's turn with the same board.
 * Tests press keys as a player would, then read the game's fields by reflection to check the
 * cursor, panels, energy, hp and unit states. The key sequences depend on the menu rows' order and
 * the cursor's start, so changing either changes what a press picks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's turn on stage 1, each test from a new game. Stage 1: the player's general (unit 0)
 * at column 4, row 7 with foot (1) at 3, 8 and archers (2) at 5, 8; the enemy's general (3) at
 * 4, 1 with foot (4) at 4, 3; forest at 3, 7, a wall at 6, 8. The enemy holds for three rounds.
 */
public class BattleTest {
    /**
     * Indices into the world's units array, matching the layout described above.
     */
    private static final int GENERAL = 0, FOOT = 1, ARCHERS = 2, ENEMY_FOOT = 4;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMainMenu();
    }

    @Before
    public void newGame() throws Exception {
        // toMainMenu leaves a battle only when the battle screen (5) shows, so it also works right
        // after the class start, when the menu is already up.
        Emulator.toMainMenu();
        Emulator.newGame();
    }

    private static Object unit(int i) {
        return Emulator.unit(i);
    }

    private static int num(Object target, String name) {
        return Emulator.num(target, name);
    }

    /**
     * Each key is held for two frames and released for two before the next, in order.
     */
    private static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    @Test
    public void cursorMovesAndSelectingAUnitMarksItsRanges() throws Exception {
        assertEquals(4, num(Emulator.cursor(), "mapCol"));
        press(Emulator.LEFT);
        assertEquals(3, num(Emulator.cursor(), "mapCol"));
        // The digit key is passed as its character code; the selection then lands on the general,
        // so the cursor is back on column 4.
        press('6', Emulator.FIRE);
        assertEquals(1, num(Emulator.current(), "panel"));
        assertEquals(GENERAL, num(Emulator.current(), "activeUnit"));
        assertTrue(((Object[]) Emulator.get(Emulator.current(), "moveMarkers")).length > 0);
        assertTrue(((Object[]) Emulator.get(Emulator.current(), "commandMarkers")).length > 0);
        press(Emulator.RIGHT_SOFT);
        assertEquals(0, num(Emulator.current(), "panel"));
        assertNull(Emulator.get(Emulator.current(), "moveMarkers"));
    }

    @Test
    public void moveWalksTheUnitToTheCellAndCostsEnergy() throws Exception {
        Emulator.moveUp(3);
        Object general = unit(GENERAL);
        assertEquals(4, num(general, "mapRow"));
        assertEquals(4, num(general, "mapCol"));
        // The general starts with 30 energy: 30 - 3 * 5 = 15.
        assertEquals("three plain cells at 5", 15, num(general, "energy"));
        // Cells are 30 pixels tall and the sprite sits at mid-cell, so row 4 gives 135; the tile
        // index is row * 10 + col with a 10-wide map, so 44.
        assertEquals("the sprite stands on the new cell", 4 * 30 + 15, num(general, "posY"));
        assertEquals(4 * 10 + 4, num(general, "tileIndex"));
    }

    @Test
    public void attackLowersTheTargetsHpAndTheAttackerTakesTheCounter() throws Exception {
        Emulator.moveUp(3);
        // The second command row is attack; currentAction 7 is aiming. UP aims at the enemy's foot
        // at 4, 3, right above the general at 4, 4.
        press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(7, Emulator.num("BattleCanvas", "currentAction"));
        press(Emulator.UP, Emulator.FIRE);
        Emulator.waitForPlayer();
        assertTrue(num(unit(ENEMY_FOOT), "hp") < 100);
        assertTrue(num(unit(GENERAL), "hp") < 100);
        // 30 less 15 for the walk leaves 15, then the attack costs 10.
        assertEquals("15 less the attack's 10", 5, num(unit(GENERAL), "energy"));
        assertEquals("the general has acted", 5, num(unit(GENERAL), "state"));
    }

    @Test
    public void tacticHurtsItsTargetAndCostsItsEnergy() throws Exception {
        Emulator.moveUp(2);
        // After two steps the general stands at 4, 5; the third command row opens the tactic list,
        // whose first row holds tactic 1.
        press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("the tactic list", 2, num(Emulator.current(), "panel"));
        assertEquals(1, ((int[]) Emulator.get(Emulator.current(), "rows"))[0]);
        // Two UPs aim two cells up at 4, 3. Energy: 30 - 10 for the walk = 20, then 10 for the
        // tactic.
        press(Emulator.FIRE, Emulator.UP, Emulator.UP, Emulator.FIRE);
        Emulator.waitForPlayer();
        assertTrue(num(unit(ENEMY_FOOT), "hp") < 100);
        assertEquals("20 less tactic 1's 10", 10, num(unit(GENERAL), "energy"));
        assertEquals("no counter to a tactic", 100, num(unit(GENERAL), "hp"));
    }

    @Test
    public void itemTakesEffectAndIsUsedUp() throws Exception {
        // The commands open on the general's own cell without a walk, so energy starts at 30: 30 -
        // 5 + 10 = 35.
        press(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitForPlayer();
        assertEquals("item 2 costs 5 and gives 10 energy", 35, num(unit(GENERAL), "energy"));
        assertEquals(1, num(unit(GENERAL), "itemCount"));
    }

    @Test
    public void waitEndsTheUnitsAction() throws Exception {
        // From the general at 4, 7, LEFT and DOWN reach the foot at 3, 8.
        press(Emulator.LEFT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(FOOT, num(Emulator.current(), "activeUnit"));
        // UP from the first row wraps to the last, which is wait.
        press(Emulator.UP, Emulator.FIRE);
        Emulator.waitForPlayer();
        assertEquals(9, num(unit(FOOT), "state"));
        assertEquals(25, num(unit(FOOT), "energy"));
        press(Emulator.FIRE);
        assertEquals("a unit that acted takes no commands", 0, num(Emulator.current(), "panel"));
    }

    @Test
    public void inGameMenuOpensAndResumesTheBattle() throws Exception {
        press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the in-game menu", () -> Emulator.screen() == 20);
        press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the settings", () -> Emulator.screen() == 6);
        press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the in-game menu again", () -> Emulator.screen() == 20);
        // Coming back from the settings the in-game menu starts on its first row, resume.
        press(Emulator.FIRE);
        Emulator.waitFor("the battle", () -> Emulator.screen() == 5);
        assertEquals(0, num(Emulator.current(), "stackSize"));
    }

    @Test
    public void continueStartsTheSavedStageAgain() throws Exception {
        // The one-step walk is not saved; the continued stage shows the record written at stage
        // start, row 7 with 30 energy.
        Emulator.moveUp(1);
        Emulator.backToMainMenu();
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        press(Emulator.FIRE);
        Emulator.waitFor("the new game screen", () -> Emulator.screen() == 9);
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the opening conversation", () -> Emulator.screen() == 5 && Emulator.num("GameUtil", "dialogueMode") == 1);
        assertEquals(1, Emulator.num("BattleCanvas", "stageNumber"));
        assertEquals(7, num(unit(GENERAL), "mapRow"));
        assertEquals(30, num(unit(GENERAL), "energy"));
        Emulator.throughConversation();
    }

    @Test
    public void terrainSetsTheMoveCostWallsOtherUnitsAndTheRangeStopIt() throws Exception {
        // RIGHT and DOWN reach the archers at 5, 8; the first FIRE opens their commands, the
        // second picks move.
        press(Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        assertEquals(ARCHERS, num(Emulator.current(), "activeUnit"));
        Object cursor = Emulator.cursor();
        press(Emulator.RIGHT);
        assertEquals("the wall refuses the step", 5, num(cursor, "mapCol"));
        press(Emulator.UP);
        assertEquals("plain costs 5", 25, num(cursor, "energy"));
        press(Emulator.LEFT, Emulator.FIRE);
        // The cursor is on the general's cell at 4, 7, so FIRE is refused and the move action (1)
        // goes on.
        assertEquals("no stop on the general's cell", 1, Emulator.num("BattleCanvas", "currentAction"));
        press(Emulator.LEFT);
        // Energy so far: 30 - 5 - 5 = 20, then forest at 3, 7 takes 8.
        assertEquals("forest costs 8", 12, num(cursor, "energy"));
        press(Emulator.UP, Emulator.UP, Emulator.UP);
        // Two plain steps take 12 to 2; a third needs 5, so the cursor stays on row 5.
        assertEquals("the third step is past the energy left", 5, num(cursor, "mapRow"));
        assertEquals(2, num(cursor, "energy"));
        press(Emulator.RIGHT_SOFT);
        assertEquals("cancel goes back to the commands", 0, Emulator.num("BattleCanvas", "currentAction"));
        assertEquals(1, num(Emulator.current(), "panel"));
        assertEquals(5, num(cursor, "mapCol"));
        // Cancelling the walk spends nothing: the cursor returns to the archers' column and their
        // energy stays 30.
        assertEquals(30, num(unit(ARCHERS), "energy"));
    }

    @Test
    public void attackOnAnEmptyCellAnswersNoTarget() throws Exception {
        // The archers' second command row is attack.
        press(Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        press(Emulator.FIRE);
        // FIRE on the archers' own cell opens no conversation.
        assertEquals("the archers' own cell is out of reach", 0, Emulator.num("GameUtil", "dialogueMode"));
        // Two UPs aim at 5, 6, which is empty; dialogueMode 2 is the notice that opens.
        press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(2, Emulator.num("GameUtil", "dialogueMode"));
        assertNotNull(Emulator.get(Emulator.current(), "moveMarkers"));
        Emulator.throughConversation();
        assertEquals("still aiming", 7, Emulator.num("BattleCanvas", "currentAction"));
        assertEquals(30, num(unit(ARCHERS), "energy"));
    }
}
