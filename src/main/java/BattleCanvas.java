import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's main canvas, built by GameCanvas once the startup screens end. Each frame paint reads
 * the keys and runs the current screen: the menus through MenuScreen, screen 5 the battle. run()
 * repaints at most once every 83 ms.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    /* --- keys --- */
    static int pressedKeys;
    // Keys pressed and released again before a frame saw them.
    private static int tappedKeys;
    boolean awaitingKey;

    /* --- drawing --- */
    static Graphics graphics;
    Point viewport;
    Point bounds;
    MoveSprite cursor;
    boolean cursorHidden;
    AnimatedObject[] moveMarkers, commandMarkers, attackMarkers;
    // Soft-key labels, particles and portraits, record 14.
    private static AnimatedObject icons;

    /* --- settings and flags --- */
    static boolean musicEnabled, dataLoaded, paused, defeatSpeechOpen, skipDefeatSpeech, hitsApplied;
    static int frameTicks, stageNumber, difficulty, actionFlag, speakingUnit, currentAction, currentFunds;
    boolean busy, stageWon, recordExists;
    int actionMode, followUp, activeSide;
    int playersLeft, round, enemiesLeft, alliesLeft;
    int playerCount, enemyCount, allyCount;

    /* --- tables --- */
    int[] unitStats, troopStats, magicTable, itemTable;
    int[][] unitSkills, effectTable;
    static int[][] altDefeatStages;
    static int[] moveCosts, terrainBonuses, eventTexts;

    /* --- the battle --- */
    BattleMap map, world;
    MenuScreen menu;
    int[][] formationSlots, commandGrid, attackGrid;
    int leadFormation, homeUnit, activeIndex, activeUnit, selectedUnit;
    int attackType, attackPartId;
    int[] attackParams, skillArgs, passIds, dirs;
    Vector pending, effects;

    /* --- screens --- */
    private int screen;
    // Screens that pushScreen left, for popScreen.
    private int[] screenStack = new int[8];
    private int stackSize;

    public BattleCanvas() {
        setFullScreenMode(true);
        GameUtil.canvas = this;
        // Records and images first: every AnimatedObject built below reads them.
        GameUtil.allocateImages();
        GameUtil.allocateRecords();
        GameUtil.resourceBytes = new byte[2][];
        GameUtil.loadResourceBytes("pal0.dat", 0);
        GameUtil.loadResourceBytes("pal1.dat", 1);
        GameUtil.loadText();
        GameUtil.primaryFont = new AnimatedObject();
        GameUtil.secondaryFont = new AnimatedObject(13, 0);
        loadTables();
        viewport = new Point(0, 0, StateHolder.mapViewWidth, StateHolder.mapViewHeight);
        bounds = new Point();
        menu = new MenuScreen(this);
        menu.initLayout();
        map = world = new BattleMap(this);
        cursor = new MoveSprite(0, 0);
        icons = new AnimatedObject(14, 0);
        recordExists = readRecord(false);
        // The sound prompt comes first where the profile has music.
        setScreen(GMIDlet.musicOn ? 12 : 2);
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

/* =================== keys =================== */

    /**
     * Digits set bits 0 to 9, '*' and '#' 10 and 11, up, right, down and left 12 to 15, the left
     * and right soft keys 16 and 17, fire 18 and code 11 bit 19. Negative device codes map like
     * positive ones.
     */
    protected final void keyPressed(int keyCode) {
        int code = Math.abs(keyCode);
        int mask = 0;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            mask = 1 << code - KEY_NUM0;
        } else {
            switch (code) {
                case KEY_STAR:
                    mask = 1 << 10;
                    break;
                case KEY_POUND:
                    mask = 1 << 11;
                    break;
                case 1:
                    mask = 1 << 12;
                    break;
                case 4:
                    mask = 1 << 13;
                    break;
                case 2:
                    mask = 1 << 14;
                    break;
                case 3:
                    mask = 1 << 15;
                    break;
                case 6:
                    mask = 1 << 16;
                    break;
                case 7:
                    mask = 1 << 17;
                    break;
                case 5:
                    mask = 1 << 18;
                    break;
                case 11:
                    mask = 1 << 19;
                    break;
                default:
                    break;
            }
        }
        GameUtil.metrics[0] |= mask;
    }

    protected final void keyReleased(int keyCode) {
        tappedKeys |= GameUtil.metrics[0] & ~GameUtil.metrics[1];
        // Releasing any key clears every held bit.
        GameUtil.metrics[0] = 0;
    }

    static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /**
     * The press is used up, so it does not reach the next state.
     */
    static void clearKeys() {
        pressedKeys = 0;
        GameUtil.metrics[1] = GameUtil.metrics[0];
    }

    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {}

/* =================== frames =================== */

    public final void run() {
        while (GameUtil.running) {
            Thread.yield();
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            long frameTime;
            while ((frameTime = System.currentTimeMillis() - start) < 83L && frameTime >= 0L) {
                try {
                    Thread.sleep(83L - frameTime);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
        // Keys held now but not last frame, and keys tapped in between.
        pressedKeys = (GameUtil.metrics[1] ^ GameUtil.metrics[0]) & GameUtil.metrics[0] | tappedKeys;
        tappedKeys = 0;
        GameUtil.metrics[1] = GameUtil.metrics[0];
        // The tick clock of every menu and unit animation.
        GameUtil.tickCount++;
        if (paused) {
            GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
            GameUtil.drawStringAt(g, "游戏暂停", GameUtil.metrics[8], GameUtil.metrics[11], 17, 16777215);
            GameUtil.drawStringAt(g, "返回", GameUtil.metrics[4] - 2, GameUtil.metrics[5] - 2, 40, 16777215);
            if (isPressed(KEY_CANCEL)) {
                paused = false;
            }
            return;
        }

        menu.handleKey(screen);
        g.setClip(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
        switch (screen) {
            case 2:
                menu.drawTitle(g);
                break;
            case 4:
                menu.drawMainMenu(g);
                break;
            case 5:
                runBattle(g);
                break;
            case 6:
                menu.drawSettings(g);
                break;
            case 8:
                menu.drawHelp();
                break;
            case 9:
                menu.drawNewGameMenu(g);
                break;
            case 10:
                menu.drawEnding(g);
                break;
            case 11:
                menu.drawDifficultyMenu(g);
                break;
            case 12:
                MenuScreen.drawSoundPrompt(g);
                break;
            case 20:
                menu.drawPauseMenu(g);
                break;
            default:
                break;
        }

        // The bar transition of pushScreen, drawn over the new screen until the bars are gone.
        if (GameUtil.animating) {
            GameUtil.updateWave();
            if (GameUtil.isWaveDone()) {
                GameUtil.stopWave();
            }
        }
    }

/* =================== screens =================== */

    /**
     * Replaces the screen. The title and the ending draw images that leaving a screen released, and
     * the battle dropped the backdrop that they and the settings redraw.
     */
    final void setScreen(int s) {
        screen = s;
        if (s == 2 || s == 10 || s == 6 && menu.backdrop == null) {
            menu.initLayout();
        }
        if (s == 2) {
            GameUtil.loadImage(6);
        } else if (s == 10) {
            GameUtil.loadImage(14);
        } else if (s == 100) {
            GameUtil.running = false;
            GMIDlet.instance.notifyDestroyed();
            return;
        }
        menu.enterState(s);
    }

    /**
     * Leaves the current screen for s, which popScreen can return to. The title, the main menu and
     * the battle start the stack again. t >= 0 reveals the new screen through the bar transition of
     * that direction.
     */
    final void pushScreen(int s, int t) {
        if (s == 2 || s == 4 || s == 5) {
            stackSize = 0;
        } else {
            screenStack[stackSize++] = screen;
        }
        setScreen(s);
        if (t >= 0) {
            GameUtil.startWave(t, true, 0, 0);
        }
    }

    /**
     * Goes back to the screen pushScreen left and returns it; the caller rebuilds it where needed.
     */
    final int popScreen() {
        screen = screenStack[--stackSize];
        return screen;
    }

/* =================== icons and log =================== */

    /**
     * Soft-key label id in the bottom corner: 0 left, 1 right.
     */
    static void drawIcon(int id, int corner) {
        icons.setSequence(id);
        drawIcon(id, corner == 0 ? 0 : GameUtil.metrics[4] - icons.drawW, GameUtil.metrics[5] - icons.drawH);
    }

    static void drawIcon(int id, int x, int y) {
        icons.setSequence(id);
        icons.draw(false, 0, x, y);
    }

    static void log(String text) {
        System.out.println(text);
    }

/* =================== saved game =================== */

    /**
     * The record holds the stage, the choice of screen 11 and the funds.
     */
    final void saveRecord() {
        try {
            GameUtil.byteOutput = new ByteArrayOutputStream();
            GameUtil.output = new DataOutputStream(GameUtil.byteOutput);
            GameUtil.output.writeInt(stageNumber);
            GameUtil.output.writeInt(difficulty);
            GameUtil.output.writeInt(currentFunds);
            byte[] data = GameUtil.byteOutput.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            recordExists = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameUtil.output = null;
        GameUtil.byteOutput = null;
    }

    /**
     * True when a saved game exists; with load set its values are read back.
     */
    static boolean readRecord(boolean load) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            if (load) {
                GameUtil.byteInput = new ByteArrayInputStream(data);
                GameUtil.input = new DataInputStream(GameUtil.byteInput);
                stageNumber = GameUtil.input.readInt();
                difficulty = GameUtil.input.readInt();
                currentFunds = GameUtil.input.readInt();
                GameUtil.input = null;
                GameUtil.byteInput = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

/* =================== battle: stages =================== */

    private static final int KEY_UP = 4100, KEY_DOWN = 16640, KEY_LEFT = 32784, KEY_RIGHT = 8256;
    private static final int KEY_ACCEPT = 262176, KEY_CONFIRM = 327712, KEY_CANCEL = 1 << 17, KEY_SKIP = 1 << 16;
    private static final String[] COMMANDS = {"移动", "攻击", "战法", "道具", "待命"};
    private static final String[] SIDES = {"我军", "敌军", "友军"};
    // The last stage BattleAi and the map scripts name.
    private static final int LAST_STAGE = 22;

    // The battle flow: the code setFlow or onFlowEvent last left; 30 picks the computer's
    // next unit, 31 while it decides.
    private int flow;
    // The player's input: 0 the cursor, 1 the command list, 2 the tactic list.
    private int panel;
    private int row;
    private int rowCount;
    private int[] rows = new int[16];
    // The computer's side goes on from this unit index.
    private int nextUnit;
    // 1 won, 2 lost: the result shown until a key.
    private int result;
    boolean panning;

    private void loadTables() {
        unitStats = GameUtil.readIntArray("unit.dat");
        troopStats = GameUtil.readIntArray("army.dat");
        unitSkills = GameUtil.readIntMatrix("skill.dat");
        altDefeatStages = GameUtil.readIntMatrix("genstage.dat");
        moveCosts = GameUtil.readIntArray("block.dat");
        terrainBonuses = GameUtil.readIntArray("blockadd.dat");
        magicTable = GameUtil.readIntArray("magic.dat");
        itemTable = GameUtil.readIntArray("item.dat");
        effectTable = GameUtil.readIntMatrix("itemeff.dat");
        skillArgs = new int[3];
    }

    /** A new game from stage. */
    final void initStage(int stage) {
        stageNumber = stage;
        difficulty = 0;
        currentFunds = 0;
        startStage();
    }

    /** The saved stage again, with its funds. */
    final void restoreStage(int slot) {
        readRecord(true);
        startStage();
    }

    /** The current stage from its start. */
    final void resetStage() {
        startStage();
    }

    /**
     * Loads the map and the stage file of stage stageNumber, counts the sides, puts the cursor and
     * the view on the player's leading general and saves the game; showMenu(0, ...) then opens the
     * stage's conversation.
     */
    private void startStage() {
        clearBattle();
        // Scripted events play once a stage, so their table is read again.
        eventTexts = GameUtil.readIntArray("event.dat");
        map.loadMap(stageNumber);
        playersLeft = playerCount;
        enemiesLeft = enemyCount;
        alliesLeft = allyCount;
        round = 0;
        // Each team draws in its own palette slot.
        for (int i = 0; i < world.units.length; i++) {
            world.units[i].paletteSlot = world.units[i].team;
        }
        activeIndex = activeUnit = homeUnit;
        BattleMap.placeUnit(cursor, world.units[homeUnit].mapCol, world.units[homeUnit].mapRow);
        centerOnActiveUnit();
        saveRecord();
    }

    private void clearBattle() {
        result = panel = currentAction = selectedUnit = actionFlag = 0;
        busy = hitsApplied = stageWon = defeatSpeechOpen = panning = cursorHidden = false;
        GameUtil.dialogueMode = 0;
        pending = null;
        moveMarkers = commandMarkers = attackMarkers = null;
        commandGrid = attackGrid = null;
        cursor.setState(1);
    }

    /** The in-game menu leaves the battle for the main menu. */
    final void endGame() {
        map.clearItemArrays();
        GameUtil.releaseImages();
        GameUtil.releaseRecords();
        menu.initLayout();
        clearBattle();
    }

    /**
     * kind 0: the stage's opening conversation, whose speakers are formation rows. kind 1: the
     * stage is over, won when stageWon is set; the result shows until a key.
     */
    final void showMenu(int kind, int t) {
        if (kind == 0) {
            actionFlag = 0;
            menu.showDialogue(BattleMap.getEventId(1), 1, true);
        } else if (result == 0) {
            result = stageWon ? 1 : 2;
            GameUtil.dialogueMode = 0;
        }
        if (t >= 0) {
            GameUtil.startWave(t, true, 0, 0);
        }
    }

    /**
     * Past the result: a lost stage offers the three-row choice, whose rows all play it again; a
     * won one goes on to the next stage, and the last one to the ending.
     */
    private void finishStage() {
        int outcome = result;
        result = 0;
        if (outcome == 2) {
            pushScreen(11, 2);
        } else if (stageNumber >= LAST_STAGE) {
            pushScreen(10, -1);
        } else {
            stageNumber++;
            startStage();
            pushScreen(5, 2);
            showMenu(0, -1);
        }
    }

/* =================== battle: flow =================== */

    final void setFlow(int code) {
        flow = code;
    }

    /**
     * 19 the opening is over and the first round begins; 0 the player's cursor is free again; 4
     * back to the acting unit's commands; 21 the flow goes on after a conversation the battle
     * opened; 2 a unit walks; 5 its attack starts on the first pending target; 3 its action is
     * over; 11 the enemy's protected general fell and the stage is won.
     */
    final void onFlowEvent(int code) {
        if (result != 0 || stageWon && code != 11) {
            return;
        }
        MapUnit unit = world.units[activeUnit];
        switch (code) {
            case 19:
                beginPhase(0);
                break;
            case 21:
                flow = activeSide == 0 ? 0 : 30;
                break;
            case 0:
                flow = 0;
                panel = 0;
                break;
            case 4:
                flow = 0;
                openCommands(unit);
                break;
            case 2:
                flow = 2;
                currentAction = 0;
                cursor.setState(1);
                break;
            case 5: {
                flow = 5;
                currentAction = 0;
                cursor.setState(1);
                moveMarkers = commandMarkers = attackMarkers = null;
                int target = ((Integer) pending.elementAt(0)).intValue();
                unit.faceEachOther(target);
                unit.startAttackOn(target);
                break;
            }
            case 3:
                hitsApplied = false;
                selectedUnit = currentAction = panel = 0;
                pending = null;
                effects.removeAllElements();
                moveMarkers = commandMarkers = attackMarkers = null;
                attackGrid = null;
                cursor.setState(1);
                if (unit.state == 0) {
                    unit.setStateAndDirection(5, unit.direction);
                }
                if (enemiesLeft <= 0) {
                    onFlowEvent(11);
                } else if (playersLeft <= 0) {
                    showMenu(1, 2);
                } else if (activeSide != 0) {
                    flow = 30;
                } else if (readyUnit(0, 0) < 0) {
                    beginPhase(1);
                } else {
                    flow = 0;
                }
                break;
            case 11: {
                stageWon = true;
                flow = 11;
                int text = BattleMap.getEventId(2);
                if (text > 0) {
                    // Any flag the conversation does not handle ends it with showMenu(1, 2).
                    actionFlag = 6;
                    menu.showDialogue(text, 1, true);
                } else {
                    showMenu(1, 2);
                }
                break;
            }
            default:
                break;
        }
    }

    private static int sideOf(MapUnit unit) {
        return unit.team < 2 ? unit.team : 2;
    }

    /** The first unit of side from index from that is on the map and has not acted, or -1. */
    private int readyUnit(int side, int from) {
        for (int i = from; i < world.units.length; i++) {
            MapUnit u = world.units[i];
            if (u.unitKind <= 1 && u.state == 0 && u.visible && sideOf(u) == side) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The turn of side: 0 the player, 1 the enemy, 2 the allies of teams 2 and 3. Its units get
     * their stats and timed effects back, and those that acted stand ready again.
     */
    private void beginPhase(int side) {
        activeSide = side;
        actionMode = side;
        nextUnit = 0;
        for (int i = 0; i < world.units.length; i++) {
            MapUnit u = world.units[i];
            if (u.unitKind <= 1 && u.state != 17 && sideOf(u) == side) {
                u.loadStats();
                u.updateRegenEffects();
                if (u.state == 5 || u.state == 9) {
                    u.setStateAndDirection(0, u.direction);
                }
            }
        }
        panel = 0;
        if (side != 0) {
            flow = 30;
            return;
        }
        flow = 0;
        cursorHidden = false;
        MapUnit focus = world.units[homeUnit];
        if (focus.state != 17 && focus.team == 0) {
            activeIndex = activeUnit = homeUnit;
            BattleMap.placeUnit(cursor, focus.mapCol, focus.mapRow);
            centerOnActiveUnit();
        }
    }

    /** The finished waiting unit is the one the cursor comes back to. */
    final void setHomeUnit(int unitId) {
        homeUnit = unitId;
    }

    /** A formation row of team with the most members; its general leads at the stage's start. */
    final int pickBestTeam(int team) {
        int best = -1;
        for (int g = 0; g < formationSlots.length; g++) {
            int leader = formationSlots[g][0] - 1;
            if (leader >= 0 && world.units[leader].team == team
                    && (best < 0 || formationSlots[g][5] > formationSlots[best][5])) {
                best = g;
            }
        }
        return best < 0 ? 0 : best;
    }

/* =================== battle: the computer's side =================== */

    /**
     * The next unit of the computer's side plans its action; with none left the allies follow the
     * enemy, and after them a new round begins. A unit that chose nothing has acted.
     */
    private void nextAiUnit() {
        int i = readyUnit(activeSide, nextUnit);
        if (i < 0) {
            if (activeSide == 1) {
                beginPhase(2);
            } else {
                round++;
                beginPhase(0);
                reinforce();
            }
            return;
        }
        nextUnit = i + 1;
        activeIndex = activeUnit = i;
        centerOnActiveUnit();
        flow = 31;
        BattleAi.takeTurn(i);
        if (flow == 31 && GameUtil.dialogueMode == 0) {
            onFlowEvent(3);
        }
    }

    /** Hidden groups whose round has come appear on the nearest free cells. */
    private void reinforce() {
        boolean appeared = false;
        for (int i = 0; i < world.units.length; i++) {
            MapUnit u = world.units[i];
            if (u.unitKind <= 1 && u.appearTurn > 0 && u.appearTurn <= round && u.state != 17) {
                int[] cell = MapUnit.findNearestEmptyTile(u.mapCol, u.mapRow);
                if (cell != null) {
                    BattleMap.placeUnit(u, cell[0], cell[1]);
                    BattleMap.setCell(cell[0], cell[1], u.frameBase + 5, i + 1);
                    u.visible = true;
                    u.appearTurn = 0;
                    formationSlots[u.groupIndex][6] = 0;
                    appeared = true;
                }
            }
        }
        if (appeared && BattleMap.getEventId(3) > 0) {
            actionFlag = 1;
            menu.showDialogue(BattleMap.getEventId(3), 1, true);
        }
    }

    /** Walks the acting unit to the destination BattleAi chose, within budget. */
    final void walkActiveUnit(int budget) {
        MapUnit unit = world.units[activeUnit];
        unit.computeMoveRange(0, budget, 0);
        if (unit.selectedRow < 0) {
            afterWalk(unit);
        } else {
            unit.selectTile(0, unit.selectedRow, unit.selectedCol);
        }
    }

    /**
     * The acting unit attacks (type 0), casts tactic id (1) or uses item id (2) on
     * BattleAi.chosenUnit, or without useChosen on the cell BattleAi.targetRow/targetCol.
     */
    final void executeAttack(int type, int id, boolean useChosen) {
        MapUnit unit = world.units[activeUnit];
        if (useChosen) {
            BattleAi.targetRow = BattleAi.chosenUnit.mapRow;
            BattleAi.targetCol = BattleAi.chosenUnit.mapCol;
        }
        BattleMap.placeUnit(cursor, BattleAi.targetCol, BattleAi.targetRow);
        aim(unit, type, id);
        unit.selectTile(type + 1, BattleAi.targetRow, BattleAi.targetCol);
        // Nothing to hit there: the computer's unit gives up without the player's message.
        if (GameUtil.dialogueMode == 2) {
            GameUtil.dialogueMode = 0;
        }
        if (flow != 5 && GameUtil.dialogueMode == 0) {
            onFlowEvent(3);
        }
    }

    /**
     * After a walk the computer's unit attacks when BattleAi asked for it; the player's unit may
     * set off a stage's scripted event, and otherwise picks its next command.
     */
    private void afterWalk(MapUnit unit) {
        moveMarkers = null;
        if (activeSide != 0) {
            // Out of flow 2, so a conversation the attack opens does not bring the unit back here.
            flow = 31;
            if (BattleAi.attackAfterMove && BattleAi.chosenUnit != null) {
                BattleAi.attackAfterMove = false;
                executeAttack(0, 0, true);
            } else {
                onFlowEvent(3);
            }
            return;
        }
        flow = 0;
        if (!unit.tryTriggerSkill() && !unit.tryComboSkill()) {
            openCommands(unit);
        }
    }

/* =================== battle: attacks, tactics and items =================== */

    /**
     * Makes a plain attack (type 0), tactic (1) or item (2) id the current attack and marks the
     * cells unit may aim it at in its reachMap, with markers on the player's side: its own weapon
     * range for a plain attack, the tactic's or the item's range otherwise.
     */
    private void aim(MapUnit unit, int type, int id) {
        if (type == 0) {
            attackType = attackPartId = 0;
            unit.computeMoveRange(unit.attackMode + 1, unit.attackRange + 1, unit.attackLock);
        } else {
            prepareAttack(type, id);
            unit.computeMoveRange(attackParams[3] + 1, attackParams[5], attackParams[4]);
        }
        markArea();
    }

    /** With a tactic, the area it would hit around the cursor. */
    private void markArea() {
        if (attackType == 1) {
            cursor.computeAttackArea(skillArgs[0] + 1, skillArgs[2], skillArgs[1]);
        }
    }

    /**
     * Makes tactic (type 1) or item (2) id the current attack. attackParams[0..2] and skillArgs:
     * the area hit around the aimed cell (spread type - 1, lock, size); attackParams[3..5] the area
     * the caster aims over. A tactic takes them from its row of magicTable: 0 energy, 1 aim range,
     * 7 area size, 8 area spread; an item hits one cell within its range, itemTable[1].
     */
    final void prepareAttack(int type, int id) {
        attackType = type;
        attackPartId = id;
        if (type == 1) {
            int base = (id - 1) * 9;
            attackParams[0] = magicTable[base + 8] - 1;
            attackParams[2] = magicTable[base + 7];
            attackParams[5] = magicTable[base + 1];
        } else {
            attackParams[0] = 0;
            attackParams[2] = 1;
            attackParams[5] = itemTable[id * 7 + 1];
        }
        // Both areas keep their centre, and the caster aims over a diamond.
        attackParams[1] = attackParams[4] = 1;
        attackParams[3] = 0;
        for (int i = 0; i < 3; i++) {
            skillArgs[i] = attackParams[i];
        }
    }

    /** index is the tactic id - 1: known to a general, and its energy is there. */
    final boolean canUseMagic(MapUnit unit, int index) {
        return unit.unitKind == 0 && ((CombatUnit) unit).knowsTactic(index) && unit.energy >= magicTable[index * 9];
    }

    final void spendMagicCost(MapUnit unit, int id) {
        unit.energy -= magicTable[(id - 1) * 9];
    }

    final void spendItem(MapUnit unit, int id) {
        unit.energy -= itemTable[id * 7];
        ((CombatUnit) unit).itemCount--;
    }

    /** A plain attack costs the last entry of the unit's row of moveCosts. */
    static boolean canAttack(MapUnit unit) {
        return unit.energy >= moveCosts[unit.terrainClass * 10 + 9];
    }

    static void payAttackCost(MapUnit unit) {
        unit.energy -= moveCosts[unit.terrainClass * 10 + 9];
    }

    /**
     * Effect kind 0 takes value hp, 1 gives it back up to the unit's full strength, 2 adds energy,
     * 3 attack and 4 defence. With turns it comes again at the start of each of the unit's turns.
     */
    static void applyEffect(MapUnit unit, int kind, int value, int turns) {
        switch (kind) {
            case 0:
                unit.hp -= value;
                unit.damageValue = value;
                break;
            case 1:
                unit.hp = Math.min(unit.hp + value, unit.maxHp);
                unit.damageValue = value;
                break;
            case 2:
                unit.energy += value;
                break;
            case 3:
                unit.attack += value;
                break;
            case 4:
                unit.defense += value;
                break;
            default:
                break;
        }
        if (turns > 0) {
            unit.effectCounts[kind][0] = value;
            unit.effectCounts[kind][1] = turns;
        }
    }

    /**
     * A scripted event: its conversation is the text eventTexts names, and flag says how the battle
     * goes on once it ends. Each plays once a stage.
     */
    static void playEvent(int flag, int eventId) {
        int text = eventTexts[eventId];
        eventTexts[eventId] = -1;
        actionFlag = flag;
        GameUtil.canvas.menu.showDialogue(text, 1, true);
    }

    final void spawnMagicEffect(int target, int p0, int p1, int p2) {
        effects.addElement(new MagicEffect(target));
    }

/* =================== battle: the view =================== */

    private void clampView() {
        viewport.x = Math.max(bounds.x, Math.min(viewport.x, bounds.width));
        viewport.y = Math.max(bounds.y, Math.min(viewport.y, bounds.height));
    }

    /** Keeps the map point x, y a tile away from the view's edges. */
    final void scrollCamera(int x, int y) {
        int margin = BattleMap.tileWidth;
        viewport.x = Math.min(Math.max(viewport.x, x + margin - viewport.width), x - margin);
        viewport.y = Math.min(Math.max(viewport.y, y + margin - viewport.height), y - margin);
        clampView();
    }

    /** One step of the view toward centring x, y; panning holds until it is there. */
    final void stepToward(int x, int y) {
        int oldX = viewport.x;
        int oldY = viewport.y;
        viewport.x = x - (viewport.width >> 1);
        viewport.y = y - (viewport.height >> 1);
        clampView();
        int dx = viewport.x - oldX;
        int dy = viewport.y - oldY;
        viewport.x = oldX + Math.max(-10, Math.min(10, dx));
        viewport.y = oldY + Math.max(-10, Math.min(10, dy));
        panning = viewport.x != oldX + dx || viewport.y != oldY + dy;
    }

    /** Centres the view on the acting unit at once. */
    final void centerOnActiveUnit() {
        viewport.x = world.units[activeUnit].posX - (viewport.width >> 1);
        viewport.y = world.units[activeUnit].posY - (viewport.height >> 1);
        clampView();
    }

/* =================== battle: frames =================== */

    private void runBattle(Graphics g) {
        if (GameUtil.dialogueMode == 1 || GameUtil.dialogueMode == 2) {
            menu.updateDialogue();
        } else if (result != 0) {
            if (isPressed(KEY_CONFIRM)) {
                finishStage();
            }
        } else if (isPressed(KEY_SKIP)) {
            pushScreen(20, -1);
        } else if (activeSide == 0 && flow == 0) {
            playerKeys(world.units[activeUnit]);
        }
        // The key opened another screen.
        if (screen != 5) {
            return;
        }
        updateBattle();
        drawBattle(g);
    }

    private void updateBattle() {
        MapUnit[] units = world.units;
        for (int i = 0; i < units.length; i++) {
            if (units[i].state != 17) {
                units[i].updateState();
                if (units[i].state == 2) {
                    units[i].updateMoveStep();
                }
            }
        }
        MapUnit unit = units[activeUnit];
        switch (flow) {
            case 2:
                scrollCamera(unit.posX, unit.posY);
                if (unit.state == 0) {
                    afterWalk(unit);
                }
                break;
            case 5:
                unit.playAttackEffect(attackType);
                // A linked strike: the unit the tactic turned attacks its neighbour.
                if (selectedUnit > 0) {
                    units[selectedUnit - 1].onAttackFinished(units[selectedUnit - 1].linkedId);
                }
                unit.checkHurtFinished();
                break;
            case 9:
                unit.finishTurn();
                break;
            case 30:
                if (GameUtil.dialogueMode == 0 && result == 0) {
                    nextAiUnit();
                }
                break;
            default:
                break;
        }
    }

    private void drawMarkers(AnimatedObject[] markers) {
        for (int i = 0; markers != null && i < markers.length; i++) {
            markers[i].draw(false, 0, markers[i].anchorX - viewport.x, markers[i].anchorY - viewport.y);
        }
    }

    private void drawBattle(Graphics g) {
        map.drawMapAt(viewport.x, viewport.y);
        drawMarkers(commandMarkers);
        drawMarkers(moveMarkers);
        drawMarkers(attackMarkers);
        MapUnit[] units = world.units;
        for (int i = 0; i < units.length; i++) {
            if (units[i].state == 17) {
                continue;
            }
            switch (units[i].unitKind) {
                case 0:
                    ((CombatUnit) units[i]).drawOnMap();
                    break;
                case 1:
                    ((TroopSprite) units[i]).drawOnMap();
                    break;
                default:
                    ((ItemSprite) units[i]).drawOnMap();
                    break;
            }
        }
        if (!cursorHidden) {
            cursor.drawOnMap();
        }
        for (int i = 0; i < effects.size(); i++) {
            ((MagicEffect) effects.elementAt(i)).drawOnMap();
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].state != 17) {
                units[i].drawState();
            }
        }
        drawStatus(g);
        menu.drawDialogue();
        if (result != 0) {
            GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
            GameUtil.drawStringAt(g, result == 1 ? "胜利" : "战败", GameUtil.metrics[8], GameUtil.metrics[11], 33, 16777215);
            GameUtil.drawStringAt(g, new String(GameUtil.continueHint), GameUtil.metrics[8], GameUtil.metrics[5] - 8, 33, 16777215);
        }
    }

    /**
     * Below the map: the round and the side to move, the funds, the unit under the cursor (or the
     * acting one) with its strength and energy, and the open command or tactic list.
     */
    private void drawStatus(Graphics g) {
        int y = StateHolder.mapViewHeight + 2;
        int line = GameUtil.metrics[7];
        GameUtil.fillRect(0, StateHolder.mapViewHeight, GameUtil.metrics[4], GameUtil.metrics[5] - StateHolder.mapViewHeight, 0);
        GameUtil.drawStringAt(g, "第" + (round + 1) + "回合 " + SIDES[activeSide], 2, y, 20, 16777215);
        GameUtil.drawStringAt(g, "金" + currentFunds, GameUtil.metrics[4] - 2, y, 24, 16776960);
        MapUnit u = BattleMap.findUnitAt(cursor.mapCol, cursor.mapRow, 2);
        if (u == null && panel > 0) {
            u = world.units[activeUnit];
        }
        if (u != null) {
            int x = 2 + 3 * GameUtil.metrics[6] + 4;
            GameUtil.drawStringAt(g, GameUtil.getAltText(1 + u.unitType), 2, y + line, 20, u.team == 1 ? 16736352 : 8438015);
            GameUtil.drawStringAt(g, "兵力", 2, y + 2 * line, 20, 16777215);
            GameUtil.layoutNumberRow(Math.max(u.hp, 0), u.maxHp, 3, x, y + 2 * line + 2, 0, 0);
            GameUtil.drawStringAt(g, "行动力", 2, y + 3 * line, 20, 16777215);
            GameUtil.drawNumber(Math.max(u.energy, 0), -1, x, y + 3 * line + 2, 0, 2);
        }
        for (int i = 0; panel > 0 && i < rowCount; i++) {
            String name = panel == 1 ? COMMANDS[rows[i]] : "战法" + rows[i];
            GameUtil.drawStringAt(g, name, 150, y + i * line, 20, i == row ? 16711680 : 16777215);
        }
    }

/* =================== battle: the player's commands =================== */

    /**
     * The cursor moves with the arrows. Fire on a ready unit of the player's opens its commands;
     * while a move is steered or an attack aimed, fire confirms the cell and the right soft key
     * goes back to the commands.
     */
    private void playerKeys(MapUnit unit) {
        int dir = isPressed(KEY_UP) ? 1 : isPressed(KEY_DOWN) ? 2 : isPressed(KEY_LEFT) ? 3 : isPressed(KEY_RIGHT) ? 4 : 0;
        if (panel > 0) {
            if (dir == 1 || dir == 2) {
                row = (row + (dir == 1 ? rowCount - 1 : 1)) % rowCount;
            } else if (isPressed(KEY_ACCEPT)) {
                if (panel == 1) {
                    choose(unit, rows[row]);
                } else {
                    target(unit, 1, rows[row]);
                }
            } else if (isPressed(KEY_CANCEL)) {
                if (panel == 2) {
                    openCommands(unit);
                } else {
                    panel = 0;
                    moveMarkers = commandMarkers = null;
                }
            }
        } else if (dir > 0) {
            cursor.moveOnMap(dir);
            if (currentAction == 7) {
                markArea();
            }
        } else if (isPressed(KEY_ACCEPT)) {
            if (currentAction == 1) {
                unit.selectTile(0, cursor.mapRow, cursor.mapCol);
            } else if (currentAction == 7) {
                unit.selectTile(attackType + 1, cursor.mapRow, cursor.mapCol);
            } else {
                select(BattleMap.findUnitAt(cursor.mapCol, cursor.mapRow, 2));
            }
        } else if (isPressed(KEY_CANCEL) && currentAction != 0) {
            currentAction = 0;
            attackMarkers = null;
            attackGrid = null;
            cursor.setState(1);
            BattleMap.placeUnit(cursor, unit.mapCol, unit.mapRow);
            openCommands(unit);
        }
    }

    private void select(MapUnit u) {
        if (u == null || u.team != 0 || u.state != 0 || u.unitKind > 1) {
            return;
        }
        activeIndex = activeUnit = u.unitId;
        cursorHidden = false;
        u.markCommandArea();
        openCommands(u);
    }

    /** The unit's move range, and the commands it has energy, tactics or an item for. */
    private void openCommands(MapUnit unit) {
        unit.computeMoveRange(0, unit.energy, 0);
        rowCount = 0;
        rows[rowCount++] = 0;
        if (canAttack(unit)) {
            rows[rowCount++] = 1;
        }
        if (unit.unitKind == 0) {
            int[] known = ((CombatUnit) unit).tacticIds;
            for (int i = 0; i < known.length; i++) {
                if (canUseMagic(unit, known[i] - 1)) {
                    rows[rowCount++] = 2;
                    break;
                }
            }
            if (((CombatUnit) unit).itemCount > 0) {
                rows[rowCount++] = 3;
            }
        }
        rows[rowCount++] = 4;
        row = 0;
        panel = 1;
    }

    private void choose(MapUnit unit, int command) {
        panel = 0;
        cursorHidden = false;
        switch (command) {
            case 0: {
                // The cursor steers the path from the unit's cell, paying each cell as the unit
                // would; the unit walks it once it is confirmed.
                currentAction = 1;
                unit.pathSteps = new short[unit.energy + 1];
                unit.pathSteps[0] = (short) (unit.mapCol << 8 | unit.mapRow);
                unit.pathLength = 1;
                cursor.energy = unit.energy;
                cursor.team = unit.team;
                cursor.terrainClass = unit.terrainClass;
                cursor.reachable = unit.reachable;
                cursor.armorFlag = BattleMap.getUnitById(formationSlots[unit.groupIndex][0]).armorFlag;
                BattleMap.placeUnit(cursor, unit.mapCol, unit.mapRow);
                cursor.computeMoveRange(0, cursor.energy, 1);
                break;
            }
            case 1:
                target(unit, 0, 0);
                break;
            case 2: {
                int[] known = ((CombatUnit) unit).tacticIds;
                rowCount = 0;
                for (int i = 0; i < known.length; i++) {
                    if (canUseMagic(unit, known[i] - 1)) {
                        rows[rowCount++] = known[i];
                    }
                }
                row = 0;
                panel = 2;
                break;
            }
            case 3:
                target(unit, 2, ((CombatUnit) unit).itemKind);
                break;
            default:
                moveMarkers = commandMarkers = null;
                unit.waitTurn();
                flow = 9;
                break;
        }
    }

    /** Aims attack type 0, tactic (1) or item (2) id; the cursor picks the cell. */
    private void target(MapUnit unit, int type, int id) {
        panel = 0;
        aim(unit, type, id);
        commandMarkers = null;
        currentAction = 7;
        cursor.setState(2);
    }
}
