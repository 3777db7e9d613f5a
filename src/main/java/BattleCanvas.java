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
    AnimatedObject[] moveMarkers, patternMarkers, attackArea;
    // Soft-key labels, particles and portraits, record 14.
    private static AnimatedObject icons;

    /* --- settings and flags --- */
    static boolean musicEnabled, dataLoaded, paused, started, soundOn, busy2;
    static int frameTicks, difficulty, difficulty2, actionFlag, loadedStage, currentAction, currentFunds;
    boolean busy, battleOver, recordExists;
    int actionMode, page, stageIndex;
    int cursor3, cursor4, panelWidth, reserveCount;
    int playerCount, enemyCount, allyCount;

    /* --- tables --- */
    int[] unitStats, unitValues, cellFlags, itemCosts;
    int[][] unitSkills, effectTable;
    static int[][] stageData;
    static int[] blockData, actionCosts, expTable;

    /* --- the battle --- */
    BattleMap map, world;
    MenuScreen menu;
    int[][] formationSlots, pathGrid, levelTable;
    int cellCount, currentUnitId, activeIndex, activeUnit2, selectedUnit;
    int attackType, attackPartId;
    int[] attackParams, skillArgs, passIds, dirs;
    Vector pending, effects;

    /* --- screens --- */
    private int state;
    // Screens that showDialog left, for popValue.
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
        viewport = new Point(0, 0, StateHolder.primary, StateHolder.secondary);
        bounds = new Point();
        menu = new MenuScreen(this);
        menu.initLayout();
        map = world = new BattleMap(this);
        cursor = new MoveSprite(0, 0);
        icons = new AnimatedObject(14, 0);
        recordExists = readRecord(false);
        // The sound prompt comes first where the profile has music.
        changeState(GMIDlet.musicOn ? 12 : 2);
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
        if (code >= 48 && code <= 57) {
            mask = 1 << code - 48;
        } else {
            switch (code) {
                case 42:
                    mask = 1 << 10;
                    break;
                case 35:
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
        GameUtil.timeStart++;
        if (paused) {
            GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
            GameUtil.drawStringAt(g, "游戏暂停", GameUtil.metrics[8], GameUtil.metrics[11], 17, 16777215);
            GameUtil.drawStringAt(g, "返回", GameUtil.metrics[4] - 2, GameUtil.metrics[5] - 2, 40, 16777215);
            if ((pressedKeys & 131072) != 0) {
                paused = false;
            }
            return;
        }

        menu.handleKey(state);
        g.setClip(0, 0, GameUtil.metrics[4], GameUtil.metrics[5]);
        switch (state) {
            case 2:
                menu.drawTitle(g);
                break;
            case 4:
                menu.drawIdle(g);
                break;
            case 5:
                runBattle(g);
                break;
            case 6:
                menu.drawToggles(g);
                break;
            case 8:
                menu.drawBackdrop();
                break;
            case 9:
                menu.drawPending(g);
                break;
            case 10:
                menu.drawMenuFrame(g);
                break;
            case 11:
                menu.drawBusy(g);
                break;
            case 12:
                MenuScreen.drawSplash(g);
                break;
            case 20:
                menu.drawOptions(g);
                break;
            default:
                break;
        }

        // The bar transition of showDialog, drawn over the new screen until the bars are gone.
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
    final void changeState(int s) {
        state = s;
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
     * Leaves the current screen for s, which popValue can return to. The title, the main menu and
     * the battle start the stack again. t >= 0 reveals the new screen through the bar transition of
     * that direction.
     */
    final void showDialog(int s, int t) {
        if (s == 2 || s == 4 || s == 5) {
            stackSize = 0;
        } else {
            screenStack[stackSize++] = state;
        }
        changeState(s);
        if (t >= 0) {
            GameUtil.startWave(t, true, 0, 0);
        }
    }

    /**
     * Goes back to the screen showDialog left and returns it; the caller rebuilds it where needed.
     */
    final int popValue() {
        state = screenStack[--stackSize];
        return state;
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
    static void saveRecord() {
        try {
            GameUtil.byteOutput = new ByteArrayOutputStream();
            GameUtil.output = new DataOutputStream(GameUtil.byteOutput);
            GameUtil.output.writeInt(difficulty);
            GameUtil.output.writeInt(difficulty2);
            GameUtil.output.writeInt(currentFunds);
            byte[] data = GameUtil.byteOutput.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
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
                difficulty = GameUtil.input.readInt();
                difficulty2 = GameUtil.input.readInt();
                currentFunds = GameUtil.input.readInt();
                GameUtil.input = null;
                GameUtil.byteInput = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

/* =================== battle =================== */

    private void runBattle(Graphics g) {
        GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
    }

    final void showMenu(int kind, int t) {
    }

    final void initStage(int stage) {
        difficulty = stage;
    }

    final void restoreStage(int slot) {
        readRecord(true);
    }

    final void resetStage() {
    }

    final void endGame() {
    }

    final void setState(int code) {
    }

    final void onOrgStateChanged(int code) {
    }

    final int pickBestTeam(int team) {
        return 0;
    }

    final void scrollCamera(int x, int y) {
    }

    final void stepToward(int x, int y) {
    }

    boolean cancelMove;

    final void resetScroll() {
    }

    static boolean canAdvance(MapUnit unit) {
        return false;
    }

    static void payAdvanceCost(MapUnit unit) {
    }

    final boolean canUseMagic(MapUnit unit, int index) {
        return false;
    }

    final void prepareAttack(int type, int id) {
    }

    final void spendMagicCost(MapUnit unit, int id) {
    }

    final void spendItem(MapUnit unit, int id) {
    }

    final void spawnMagicEffect(int target, int p0, int p1, int p2) {
    }

    static void applyEffect(MapUnit unit, int kind, int value, int turns) {
    }

    static void useItem(int flag, int eventId) {
    }

    final void executeAttack(int type, int id, boolean useChosen) {
    }

    final void setMoveFrame(int budget) {
    }

    final void saveSlot(int unitId) {
    }
}
