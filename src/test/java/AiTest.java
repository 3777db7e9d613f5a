import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The computer's sides and the end of a stage, each test from a game continued at a saved stage. */
public class AiTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startAtMainMenu();
    }

    @Before
    public void mainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    private static int num(Object target, String name) {
        return Emulator.num(target, name);
    }

    /** Stage 6: the enemy's foot (unit 4) stands at 4, 3, the player's general (0) at 4, 7. */
    @Test
    public void enemyMovesAndAttacksAfterThePlayersTurnAndTheRoundAdvances() throws Exception {
        Emulator.continueAt(6);
        assertEquals(0, num(Emulator.current(), "round"));
        Emulator.endTurn();
        assertEquals(1, num(Emulator.current(), "round"));
        assertEquals(0, num(Emulator.current(), "activeSide"));
        assertNotEquals("the enemy's foot moved", 3, num(Emulator.unit(4), "mapRow"));
        assertTrue("and attacked the general", num(Emulator.unit(0), "hp") < 100);
    }

    /** Stage 8: an allied general (unit 6) at 8, 8 marches on the enemy. */
    @Test
    public void alliesActOnTheirOwn() throws Exception {
        Emulator.continueAt(8);
        Object ally = Emulator.unit(6);
        assertEquals(2, num(ally, "team"));
        Emulator.endTurn();
        assertTrue("the ally moved", num(ally, "mapRow") != 8 || num(ally, "mapCol") != 8);
    }

    @Test
    public void computerUnitsNeverEndOnAnOccupiedOrBlockedCell() throws Exception {
        Emulator.continueAt(6);
        // The player's general outlasts both rounds, so the stage is not lost on the way.
        Emulator.set(Emulator.unit(0), "hp", 1000);
        short[] terrain = (short[]) Emulator.get(Emulator.get(Emulator.current(), "map"), "terrainFlags");
        for (int round = 0; round < 2 && num(Emulator.current(), "result") == 0; round++) {
            Emulator.endTurn();
            Set<Integer> cells = new HashSet<>();
            for (Object unit : Emulator.units()) {
                if (num(unit, "state") == 17 || !(Boolean) Emulator.get(unit, "visible")) {
                    continue;
                }
                int col = num(unit, "mapCol");
                int row = num(unit, "mapRow");
                assertTrue("one unit a cell", cells.add(row * 10 + col));
                int kind = terrain[row * 10 + col] >> 4 & 63;
                assertTrue("no unit on a wall", kind != 10 && kind != 11);
            }
        }
    }

    /** Stage 8: the enemy's general (unit 3), hurt below half, heals with its one item. */
    @Test
    public void hurtGeneralUsesItsItem() throws Exception {
        Emulator.continueAt(8);
        Object general = Emulator.unit(3);
        assertEquals(1, num(general, "itemCount"));
        Emulator.set(general, "hp", 40);
        Emulator.endTurn();
        assertEquals(0, num(general, "itemCount"));
        assertEquals("item 1 gives 40", 80, num(general, "hp"));
    }

    /** Stage 7: the enemy's general (unit 1), hurt below 70 and holding tactic 9, heals itself with it. */
    @Test
    public void hurtGeneralHealsWithTactic9() throws Exception {
        Emulator.continueAt(7);
        Object general = Emulator.unit(1);
        Emulator.set(general, "tacticIds", new int[] {1, 9});
        Emulator.set(general, "hp", 60);
        Emulator.endTurn();
        assertEquals("tactic 9 gives 40", 100, num(general, "hp"));
    }

    /**
     * Stage 6 (routine 7): the enemy's general (unit 3) holds tactics 4 and 5 before any unit has
     * named a general to guard, so there is none to charge and its turn goes on.
     */
    @Test
    public void generalWithTheChargeTacticsPlaysOnWithNoGeneralToGuard() throws Exception {
        Emulator.continueAt(6);
        Emulator.set(Emulator.unit(3), "tacticIds", new int[] {1, 4, 5});
        Emulator.set("BattleAi", "guardedGeneral", null);
        Emulator.endTurn();
        assertEquals(1, num(Emulator.current(), "round"));
    }

    /** Stage 4: the enemy's kind 40 (unit 4, at 2, 2), with no target, takes the nearest of the player's generals (unit 2, at 2, 8). */
    @Test
    public void unitWithoutATargetTakesTheNearestGeneral() throws Exception {
        Emulator.continueAt(4);
        Emulator.set(Emulator.unit(4), "targetIndex", 0);
        Emulator.endTurn();
        assertEquals(3, num(Emulator.unit(4), "targetIndex"));
    }

    /** Stage 15: the enemy's general of group 5 (unit 6, at 8, 6) flees north toward row 0. */
    @Test
    public void stage15sGeneralFleesTowardTheStagesEscapeRow() throws Exception {
        Emulator.continueAt(15);
        Object fleeing = Emulator.unit(6);
        assertEquals(8, num(fleeing, "unitType"));
        Emulator.endTurn();
        assertTrue("toward the stage's escape cells on row 0", num(fleeing, "mapRow") < 6);
    }

    /**
     * Stage 3: the player's general of kind 1 at 4, 7 meets the enemy's kind 42 at 4, 3. Their
     * duel is scripted: a scripted conversation, then 100 damage, and the stage is won.
     */
    @Test
    public void killingTheEnemyGeneralWinsAndTheNextStageLoads() throws Exception {
        Emulator.continueAt(3);
        Emulator.moveUp(3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("the duel's conversation", 1, Emulator.num("GameUtil", "dialogueMode"));
        assertEquals("won", 1, Emulator.untilResult());
        assertEquals(17, num(Emulator.unit(3), "state"));
        assertTrue("the general's defeat earns funds", Emulator.num("BattleCanvas", "currentFunds") >= 200);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the next stage's conversation", () -> Emulator.num("GameUtil", "dialogueMode") == 1);
        assertEquals(4, Emulator.num("BattleCanvas", "stageNumber"));
        assertEquals(0, num(Emulator.current(), "result"));
        Emulator.throughConversation();
    }

    /** Stage 6 with the player's general (unit 0) almost beaten: the enemy's turn finishes it. */
    @Test
    public void losingLeadsToTheRetryChoiceAndRetryPlaysTheStageAgain() throws Exception {
        Emulator.continueAt(6);
        Emulator.set(Emulator.unit(0), "hp", 1);
        Emulator.endTurn();
        assertEquals("lost", 2, num(Emulator.current(), "result"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the three-row choice", () -> Emulator.screen() == 11);
        Emulator.waitFor("the rows to settle", () -> ((Integer) Emulator.get(Emulator.menu(), "phase")) == 1);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the stage again", () -> Emulator.screen() == 5 && Emulator.num("GameUtil", "dialogueMode") == 1);
        assertEquals(6, Emulator.num("BattleCanvas", "stageNumber"));
        assertEquals(1, Emulator.num("BattleCanvas", "difficulty"));
        assertEquals(100, num(Emulator.unit(0), "hp"));
        assertEquals(7, num(Emulator.unit(0), "mapRow"));
    }

    /**
     * Stage 21: the player's general of group 5 (unit 6) is the enemy's key target. Once it has
     * fallen, the troops that march on it end their turns and the player's turn comes back.
     */
    @Test
    public void enemyPlaysOnAfterItsKeyTargetHasFallen() throws Exception {
        Emulator.continueAt(21);
        Object key = Emulator.unit(6);
        Emulator.set(key, "hp", 1);
        // The player's general outlasts the rounds, so the stage is not lost on the way.
        Emulator.set(Emulator.unit(0), "hp", 1000);
        for (int round = 0; round < 4 && num(key, "state") != 17; round++) {
            Emulator.endTurn();
        }
        assertEquals("fallen", 17, num(key, "state"));
        int round = num(Emulator.current(), "round");
        Emulator.endTurn();
        assertEquals(round + 1, num(Emulator.current(), "round"));
    }

    /**
     * Stage 15: the enemy's kind 13 (unit 2, at 6, 6) walks up to the player's kind 1 and attacks
     * it. The attack opens the stage's scripted conversation, read for two seconds, and goes on
     * once it closes.
     */
    @Test
    public void enemyAttackGoesOnAfterTheScriptedConversationItOpens() throws Exception {
        Emulator.continueAt(15);
        Object general = Emulator.unit(0);
        Emulator.waitAll();
        Emulator.waitFor("the attack's conversation", () -> num(Emulator.current(), "activeUnit") == 2
                && Emulator.num("GameUtil", "dialogueMode") == 1);
        Emulator.frames(24);
        Emulator.endTurn();
        assertEquals(1, num(Emulator.current(), "round"));
        assertTrue("the attack hit", num(general, "hp") < 100);
    }
}
