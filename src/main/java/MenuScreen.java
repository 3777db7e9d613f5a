/*
 * Runs the game's menu and story screens and its dialogue panel. Each screen is a numeric code.
 * enterState(code) builds that screen's sprites and resets its phase and cursor. Each frame,
 * handleKey(code) reads the pressed keys, and the matching draw method (drawTitle, drawMainMenu,
 * drawSettings, drawHelp, drawNewGameMenu, drawDifficultyMenu, drawEnding, drawPauseMenu) animates
 * and paints. The shared phase field sequences these steps: draw methods move it through slide-in,
 * interactive and slide-out stages, and handleKey acts once it reaches the interactive or finished
 * value. initLayout must run first, because it sets the per-profile geometry, the backdrop and the
 * dialogue panel. showDialogue, updateDialogue, drawDialogue and advanceDialogue run the in-battle
 * speech box on text-box slot 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /* --- key bitmasks --- */
    private static final int KEY_UP = 4100, KEY_DOWN = 16640, KEY_LEFT = 32784, KEY_RIGHT = 8256;
    /**
     * The masks overlap: KEY_CONFIRM is KEY_ACCEPT's bits (262144 + 32) plus bit 16, which is
     * KEY_SKIP, and KEY_BACK is 131072 + 11, so it includes bit 17, which is KEY_CANCEL.
     */
    private static final int KEY_CONFIRM = 327712, KEY_BACK = 131083, KEY_ACCEPT = 262176;
    private static final int KEY_CANCEL = 1 << 17,
            KEY_SKIP = 1 << 16;

    /**
     * Screen offsets shared by every instance. initLayout sets them per profile: 0 by default,
     * baseY 6 for profiles 16 and 18, and baseX 16 for profiles 3 and 4. They shift the backdrop,
     * bars, title clip, help box and portrait.
     */
    static int baseX, baseY;

    /* --- asset slots --- */
    AnimatedObject backdrop, topBar, bottomBar;
    /**
     * Row sprites (set 9, frame 5) and their text labels (set 11 grey, set 10 highlighted). Each
     * menu state rebuilds them with 4, 2, 2 or 3 entries, and menuCursor and itemIndex index into
     * them.
     */
    private AnimatedObject[] items, labels;
    /**
     * blinkSprite draws the title prompts, titleSprite heads help and the pause menu, footerSprite
     * is the pause menu's lower art, and toggleSprite is re-initialised three times per settings
     * toggle.
     */
    private AnimatedObject blinkSprite, titleSprite, footerSprite, toggleSprite;
    /**
     * Dialogue background. It is created once in initLayout, and its drawX, drawY, drawW and drawH
     * bound the dialogue text box in showDialogue.
     */
    private AnimatedObject panel;
    /**
     * Pause-menu rows, drawn top to bottom by drawPauseMenu; index i matches the topMenuIndex
     * value that case 20 of handleKey dispatches on.
     */
    private final String[] menuLabels = {"继续游戏", "游戏设置", "帮助关于", "返回菜单"};

    /* --- layout geometry --- */
    private int titleRevealHeight, toggleX, musicToggleY, optionToggleY, band0Height, band1Height, band2Height;
    /**
     * Top-left corners of the three clipped columns that the ending grows and shrinks; each column
     * is 31 px wide.
     */
    private int column0X, column1X, column2X, column0Y, column1Y, column2Y;
    /**
     * rowSpacing is added to some first-row Y values and is also the bottom bar's final distance
     * from the screen bottom. The other four fields place the portrait, the name and the dialogue
     * text inside the panel.
     */
    private int rowSpacing, portraitOffsetY, nameOffsetY, panelInset, innerInset, textPaddingY;

    /* --- ending animation --- */
    private int column0Pos, column1Pos, column2Pos, scrollSpeed, scrollLimit;
    /**
     * True while columns grow, so itemIndex counts 0 to 3; false while they shrink, so it counts 2
     * down to -1.
     */
    private boolean scrollForward;
    /**
     * The three strip offsets move 2, 4 and 6 px per frame and wrap at 240. scrollOffset is the x
     * of the vertical text in phase 8: it starts at -220, gains 3 per frame, and the ending closes
     * once it reaches 240.
     */
    private int bgScrollX0, bgScrollX1, bgScrollX2, bgScrollSpeed0, bgScrollSpeed1, bgScrollSpeed2, scrollOffset;
    /**
     * Ten lines drawn as vertical columns in phase 8, the last line at scrollOffset and each
     * earlier one further right.
     */
    private final String[] scrollLines = {
            "滚滚长江东逝水", "浪花淘尽英雄", "是非成败转头空", "青山依旧在",
            "几度夕阳红", "\u767d\u53d1\u6e14\u6a35\u6c5f\u69e0\u4e0a", "惯看秋月春风", "一壶浊酒喜相逢",
            "古今多少事", "都付谈笑中"};
    /**
     * Counts particles spawned in phase 8. It also gives each one its icon id, 20 + count. It is
     * only incremented in this class, so no more than 27 particles are ever spawned.
     */
    private int particleCount;
    private Vector particles;
    /**
     * Toggles every 10 ticks on the title screen and gates the upper prompt sprite.
     */
    boolean flashOn;
    /**
     * Per-screen stage. For menus: -1 bars slide in, 0 rows slide in, 1 takes input, 2 rows slide
     * out, 3 finished. For the ending: 0 to 7 animate the columns and 8 scrolls the text. For the
     * title: 0 reveals, 1 waits, 2 blinks.
     */
    private int phase;
    /**
     * Menus: the row now sliding. Ending: the column now resizing, where 3 or -1 means all three
     * are done.
     */
    private int itemIndex;
    /**
     * Highlighted row. Every update wraps it modulo the row count, so it stays within 0 to count -
     * 1.
     */
    private int menuCursor;
    /**
     * Row X stops: rowTargetX is a row's resting x, selectedRowX is where the highlighted row
     * stops (rowTargetX + selectedShiftX), and the highlighted label stops at 4 + selectedShiftX.
     */
    private int selectedShiftX, rowTargetX, selectedRowX;
    /**
     * Id of the text now shown. advanceDialogue adds 1 to fetch the next line of a conversation.
     */
    private int dialogueTextId;
    /**
     * hasPipe is true when the text contains '|' after its first character; that line ends the
     * exchange, and its last character is dropped from display. showActorName says whether
     * drawDialogue paints the portrait and name.
     */
    private boolean hasPipe, showActorName;
    /**
     * Set each dialogue frame: false while the view is panning, true otherwise. drawDialogue
     * paints the text only when it is true.
     */
    boolean canInteract;
    /**
     * First set from the text's two-digit prefix. When a name is shown with actionFlag 0, it is
     * replaced by a formation entry, which holds a unit index plus 1.
     */
    int actorId;
    /**
     * portraitIconId is always actorIndex + 20, and drawDialogue reads the speaker name at text id
     * 1 + actorIndex.
     */
    private int portraitIconId, actorIndex;
    private BattleCanvas battleCanvas;

    /* --- pause menu / settings --- */
    private int topMenuIndex, optionCursor;
    // 进入设置时的快照，按返回键时恢复
    private int savedMenuIndex, savedOptionIndex;

    static {
        // 未使用的按键序列
        int[] keySequence = {KEY_DOWN, KEY_DOWN, KEY_UP, KEY_UP, KEY_RIGHT, KEY_LEFT, KEY_RIGHT,
                KEY_LEFT};
    }

    /**
     * The canvas receives every screen push and pop, stage start and flow event that this class
     * issues.
     */
    public MenuScreen(BattleCanvas canvas) {
        battleCanvas = canvas;
    }

    /**
     * Resets both cursors, creates the default backdrop and the blink sprite, then sets the
     * profile's layout. It must run before enterState and before showDialogue, which read these
     * fields and the panel.
     */
    public final void initLayout() {
        menuCursor = 0;
        topMenuIndex = 0;
        // Default backdrop; states 2, 4 and 11 replace it with their own.
        backdrop = new AnimatedObject(6, 55);
        blinkSprite = new AnimatedObject(9, 6);

        // Profiles outside both lists leave every layout field as it was, and panel must already
        // exist for setFrame below.
        switch (GMIDlet.deviceIndex) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 18:
                // The panel is created only once. A later call for a profile in the other group
                // keeps the existing panel and only moves it.
                if (panel == null)
                    panel = new AnimatedObject(6, 57);
                baseY = 0;
                baseX = 0;
                toggleX = 90;
                musicToggleY = 82;
                optionToggleY = 121;
                band0Height = 27;
                band1Height = 17;
                band2Height = 10;
                // These columns use baseX before the profile adjustments below, so a later baseX of
                // 16 does not move them.
                column0X = 124 + baseX;
                column1X = 72 + baseX;
                column2X = 20 + baseX;
                column0Y = 13;
                column1Y = 44;
                column2Y = 73;
                rowSpacing = 22;
                nameOffsetY = 53;
                portraitOffsetY = 11;
                panelInset = 40;
                innerInset = 8;
                textPaddingY = 10;
                // Places the panel 74 px above metrics[5], the height used by every full-screen
                // fillRect in this class.
                panel.setPosition(0, GameUtil.metrics[5] - 74);
                // Example: in profile 16 the portrait offset becomes 11 - 2 = 9 and the name
                // offset 53 - 2 = 51, while baseY moves everything that uses it 6 px down.
                if (GMIDlet.deviceIndex == 16 || GMIDlet.deviceIndex == 18) {
                    baseY = 6;
                    portraitOffsetY -= 2;
                    nameOffsetY -= 2;
                }
                // This baseX of 16 still shifts the backdrop, bars, title clip, help box and
                // dialogue portrait.
                if (GMIDlet.deviceIndex == 4 || GMIDlet.deviceIndex == 3)
                    baseX = 16;
                break;
            case 1:
            case 2:
            case 8:
            case 17:
            case 19:
                if (panel == null)
                    panel = new AnimatedObject(6, 26);
                // In this group the panel's top edge sits at the bottom of the map view, so
                // dialogue fills the strip below the map.
                panel.setPosition(0, StateHolder.mapViewHeight);
                toggleX = 121;
                musicToggleY = 123;
                optionToggleY = 182;
                band0Height = 54;
                band1Height = 47;
                band2Height = 30;
                column0X = 165;
                column1X = 105;
                column2X = 44;
                column0Y = 33;
                column1Y = 64;
                column2Y = 93;
                rowSpacing = 29;
                nameOffsetY = 50;
                portraitOffsetY = 10;
                panelInset = 65;
                innerInset = 8;
                textPaddingY = 20;
                baseY = 0;
                baseX = 0;
                break;
        }
        panel.setFrame(panel.frameId);
    }

    /**
     * Each case of screen builds that screen's sprites and resets its phase
     * and cursor; code 3 does nothing.
     */
    public final void enterState(int screen) {
        // Screen codes are the same ones handleKey switches on.
        switch (screen) {
            case 2:
                // Title: flashOn starts true so the first blink frame shows the prompt, and
                // titleRevealHeight 0 starts the clipped reveal in drawTitle.
                flashOn = true;
                backdrop = new AnimatedObject(9, 0);
                backdrop.setPosition(baseX, baseY);
                titleRevealHeight = 0;
                phase = 0;
                return;

            case 3:
                return;

            case 4: {
                // Main menu starts at phase -1, so drawStage first slides the bars in, then the
                // rows.
                phase = -1;
                int gap = 0;
                int firstY = 0;
                int startX = 0;
                int rowHeight = 0;
                int barY = 0;
                int travelTime = 0;
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        selectedShiftX = 16;
                        rowTargetX = -54;
                        selectedRowX = -38;
                        gap = 10;
                        // Example in the first group: firstY is 10 + 22 = 32 and rows are 10 + 29
                        // = 39 px apart, so rows sit at y 32, 71, 110 and 149, with labels 10 px
                        // lower.
                        firstY = 10 + rowSpacing;
                        // Rows start off-screen at -162 and slide right until they reach
                        // rowTargetX, -54.
                        startX = -162;
                        rowHeight = 29;
                        // The top bar starts 22 px above the screen. drawStage moves it down 5 px
                        // per frame while the bottom bar, starting at metrics[5], moves up by the
                        // same amount.
                        barY = -22;
                        travelTime = 40;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        selectedShiftX = 16;
                        rowTargetX = -66;
                        selectedRowX = -50;
                        gap = 23;
                        firstY = 23 + rowSpacing;
                        startX = -222;
                        rowHeight = 36;
                        barY = -30;
                        travelTime = 70;
                        break;
                }
                itemIndex = 0;
                backdrop = new AnimatedObject(9, 0);
                backdrop.setPosition(baseX, baseY);
                topBar = new AnimatedObject(9, 3);
                bottomBar = new AnimatedObject(9, 4);
                topBar.setPosition(baseX, barY);
                bottomBar.setPosition(baseX, GameUtil.metrics[5]);
                items = new AnimatedObject[4];
                labels = new AnimatedObject[4];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new AnimatedObject(9, 5);
                    items[i].setPosition(startX, firstY + i * (gap + rowHeight));
                    // Label frames 0 to 3 in the grey set 11. updateItems swaps the highlighted
                    // row to set 10 with the same frame number.
                    labels[i] = new AnimatedObject(11, i + 0);
                    labels[i].setPosition(4, firstY + 10 + i * (gap + rowHeight));
                    // Direction 0 means not moving; updateItems uses 4 for rightward and 3 for
                    // leftward motion.
                    labels[i].direction = 0;
                }
                // Only the first row starts moving; updateItems starts each following row once the
                // one before it lands.
                items[itemIndex].setMove(4, travelTime, 0);
                menuCursor = 0;
                return;
            }

            // Drops the menu sprite references, leaving titleSprite, footerSprite and panel in
            // place. Until a state rebuilds backdrop, clearBackdrop must not run.
            case 5:
                backdrop = null;
                topBar = null;
                bottomBar = null;
                items = null;
                blinkSprite = null;
                labels = null;
                toggleSprite = null;
                return;

            // Settings rows do not slide in: they are placed at x 0 and phase starts at 1, so
            // input works at once.
            case 6: {
                int firstY = 0;
                int gap = 0;
                int rowHeight = 0;
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        gap = 10;
                        // Example in the first group: 48 + 22 = 70 for row 0 and 70 + 39 = 109 for
                        // row 1.
                        firstY = 48 + rowSpacing;
                        rowHeight = 29;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        firstY = 82 + rowSpacing;
                        gap = 24;
                        rowHeight = 36;
                        break;
                }
                items = new AnimatedObject[2];
                labels = new AnimatedObject[2];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new AnimatedObject(9, 5);
                    items[i].setPosition(0, firstY + i * (gap + rowHeight));
                    // Label frames 4 and 5; the toggle marks use frames 8, 9 and 10 of the same
                    // sets.
                    labels[i] = new AnimatedObject(11, i + 4);
                    labels[i].setPosition(4, firstY + 10 + i * (gap + rowHeight));
                }
                toggleSprite = new AnimatedObject(11, 8);
                phase = 1;
                menuCursor = 0;
                // Both row choices start from the current settings, and the saved copies let Back
                // undo any change made on this screen.
                if (BattleCanvas.musicEnabled)
                    topMenuIndex = 0;
                else
                    topMenuIndex = 1;
                if (BattleCanvas.dataLoaded)
                    optionCursor = 0;
                else
                    optionCursor = 1;
                savedMenuIndex = topMenuIndex;
                savedOptionIndex = optionCursor;
                return;
            }

            case 8: {
                // Help screen: the title art goes at the top and the help text goes into text-box
                // slot 0, which drawHelp draws and handleKey pages.
                titleSprite = new AnimatedObject(6, 55);
                titleSprite.setPosition(0, baseY);
                int boxWidth;
                int boxHeight;
                if (GMIDlet.deviceIndex != 3 && GMIDlet.deviceIndex != 4) {
                    // The help box keeps a 10 px margin on each side, except in profiles 3 and 4,
                    // which use a fixed 156 by 188 box.
                    boxWidth = GameUtil.metrics[4] - 20;
                    boxHeight = GameUtil.metrics[5] - 20;
                } else {
                    boxWidth = 156;
                    boxHeight = 188;
                }
                // With a screen 240 wide, the box is 220 wide and starts at x 10 + baseX.
                GameUtil.initTextBox(0, GameUtil.helpText.toString(), 10 + baseX, 10, boxWidth, boxHeight);
                return;
            }

            // Two-row menu with label frames 6 and 7. It starts at phase 0 with no bar slide.
            // drawNewGameMenu redraws topBar and bottomBar, which this case does not create, so
            // they must still exist from an earlier state such as 4.
            case 9: {
                items = new AnimatedObject[2];
                labels = new AnimatedObject[2];
                int firstY = 0;
                int gap = 0;
                selectedShiftX = 0;
                rowTargetX = 0;
                selectedRowX = 0;
                int startX = 0;
                int rowHeight = 0;
                int travelTime = 0;
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        selectedShiftX = 16;
                        rowTargetX = -54;
                        selectedRowX = -38;
                        gap = 10;
                        firstY = 48 + rowSpacing;
                        startX = -162;
                        rowHeight = 29;
                        travelTime = 40;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        selectedShiftX = 16;
                        rowTargetX = -66;
                        selectedRowX = -50;
                        firstY = 82 + rowSpacing;
                        gap = 24;
                        startX = -222;
                        rowHeight = 36;
                        travelTime = 70;
                        break;
                }
                itemIndex = 0;
                for (int i = 0; i < items.length; i++) {
                    items[i] = new AnimatedObject(9, 5);
                    items[i].setPosition(startX, firstY + i * (gap + rowHeight));
                    labels[i] = new AnimatedObject(11, i + 6);
                    labels[i].setPosition(4, firstY + 10 + i * (gap + rowHeight));
                }
                items[itemIndex].setMove(4, travelTime, 0);
                phase = 0;
                menuCursor = 0;
                return;
            }

            // Ending: in the first group the first column grows 12 px per frame and reaches the
            // 118 limit on frame 10 (120 clamped). At 20 px per frame the other group takes 6
            // frames.
            case 10:
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        scrollSpeed = 12;
                        scrollLimit = 118;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        scrollSpeed = 20;
                        scrollLimit = 118;
                        break;
                }
                column0Pos = 0;
                column1Pos = 0;
                column2Pos = 0;
                itemIndex = 0;
                scrollForward = true;
                bgScrollX0 = 0;
                bgScrollX1 = 0;
                bgScrollX2 = 0;
                // Strips at 2, 4 and 6 px per frame wrap every 120, 60 and 40 frames.
                bgScrollSpeed0 = 2;
                bgScrollSpeed1 = 4;
                bgScrollSpeed2 = 6;
                phase = 0;
                return;

            // Three-row menu with label frames 11 to 13. Unlike states 4, 6 and 9, its firstY (48
            // or 70) does not add rowSpacing.
            case 11: {
                phase = -1;
                int firstY = 0;
                int gap = 0;
                int startX = 0;
                int rowHeight = 0;
                int barY = 0;
                int travelTime = 0;
                itemIndex = 0;
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        selectedShiftX = 16;
                        rowTargetX = -54;
                        selectedRowX = -38;
                        gap = 10;
                        firstY = 48;
                        startX = -162;
                        rowHeight = 29;
                        barY = -22;
                        travelTime = 40;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        selectedShiftX = 16;
                        rowTargetX = -66;
                        selectedRowX = -50;
                        firstY = 70;
                        gap = 23;
                        startX = -222;
                        rowHeight = 36;
                        barY = -30;
                        travelTime = 70;
                        break;
                }
                backdrop = new AnimatedObject(9, 0);
                backdrop.setPosition(baseX, baseY);
                topBar = new AnimatedObject(9, 3);
                bottomBar = new AnimatedObject(9, 4);
                topBar.setPosition(baseX, barY);
                bottomBar.setPosition(baseX, GameUtil.metrics[5]);
                // Rows are 39 px apart in the first group (10 + 29), giving y 48, 87 and 126.
                items = new AnimatedObject[3];
                labels = new AnimatedObject[3];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new AnimatedObject(9, 5);
                    items[i].setPosition(startX, firstY + i * (gap + rowHeight));
                    labels[i] = new AnimatedObject(11, i + 11);
                    labels[i].setPosition(4, firstY + 10 + i * (gap + rowHeight));
                    labels[i].direction = 0;
                }
                items[itemIndex].setMove(4, travelTime, 0);
                menuCursor = 0;
                break;
            }

            // Pause menu: the first row is highlighted on entry. This case does not create a
            // backdrop, because drawPauseMenu never calls clearBackdrop.
            case 20:
                topMenuIndex = 0;
                titleSprite = new AnimatedObject(6, 55);
                titleSprite.setPosition(0, baseY);
                footerSprite = new AnimatedObject(6, 44);
                footerSprite.setPosition(0, baseY);
                return;
        }
    }

/* =================== input =================== */

    public final void handleKey(int screen) {
        // Most menu cases read keys only in phase 1 and act on the finished slide-out in phase 3;
        // the draw methods are what move phase between those values.
        switch (screen) {
            case 2:
                // The title takes any key only in phase 2, after the reveal and the short wait,
                // and releases images before switching to the main menu.
                if (phase == 2 && BattleCanvas.pressedKeys != 0) {
                    GameUtil.releaseImages();
                    battleCanvas.setScreen(4);
                    return;
                }
                break;

            case 4:
                // While rows slide in (phase 0), every key is ignored.
                if (phase == 0)
                    return;
                if (phase == 1) {
                    if (BattleCanvas.isPressed(KEY_UP)) {
                        // Adding 3 mod 4 steps up with wrap-around: 0 becomes 3 and 2 becomes 1.
                        menuCursor = (byte) ((menuCursor + 3) % 4);
                    } else if (BattleCanvas.isPressed(KEY_DOWN)) {
                        menuCursor = (byte) ((menuCursor + 1) % 4);
                    } else if (BattleCanvas.isPressed(KEY_CONFIRM)) {
                        // Confirm starts the exit: rows slide left one after another to -222, and
                        // updateItems sets phase 3 after the last one lands.
                        items[0].setMove(3, 70, 0);
                        rowTargetX = -222;
                        itemIndex = 0;
                        phase = 2;
                    }
                }
                // Phase 3 is reached only through updateItems, so the chosen row opens its screen
                // on a later frame, after the slide-out finishes.
                if (phase == 3) {
                    switch (menuCursor) {
                        case 0:
                            battleCanvas.pushScreen(9, -1);
                            return;
                        case 1:
                            battleCanvas.pushScreen(6, -1);
                            return;
                        case 2:
                            battleCanvas.pushScreen(8, -1);
                            return;
                        case 3:
                            battleCanvas.pushScreen(100, -1);
                            break;
                    }
                    return;
                }
                break;

            case 6:
                if (phase == 1) {
                    if (BattleCanvas.isPressed(KEY_DOWN)) {
                        // With two rows, adding 1 mod 2 toggles the row, so Up and Down behave the
                        // same. Both also re-read the live settings into the choices.
                        menuCursor = (byte) ((menuCursor + 1) % 2);
                        if (BattleCanvas.musicEnabled)
                            topMenuIndex = 0;
                        else
                            topMenuIndex = 1;
                        if (BattleCanvas.dataLoaded)
                            optionCursor = 0;
                        else
                            optionCursor = 1;
                    } else if (BattleCanvas.isPressed(KEY_UP)) {
                        menuCursor = (byte) ((menuCursor + 1) % 2);
                        if (BattleCanvas.musicEnabled)
                            topMenuIndex = 0;
                        else
                            topMenuIndex = 1;
                        if (BattleCanvas.dataLoaded)
                            optionCursor = 0;
                        else
                            optionCursor = 1;
                    } else if (BattleCanvas.isPressed(KEY_LEFT)) {
                        // With two choices, Left and Right both flip the focused row's choice and
                        // apply it at once. Row 0, choice 1, turns music off and sets frameTicks
                        // to 4; choice 0 turns it on with 1. Row 1, choice 0, sets dataLoaded.
                        if (menuCursor == 0) {
                            topMenuIndex = (byte) ((topMenuIndex + 1) % 2);
                        } else {
                            optionCursor = (byte) ((optionCursor + 1) % 2);
                        }
                        if (menuCursor == 0) {
                            if (topMenuIndex == 1) {
                                BattleCanvas.musicEnabled = false;
                                BattleCanvas.frameTicks = 4;
                            } else {
                                BattleCanvas.musicEnabled = true;
                                BattleCanvas.frameTicks = 1;
                            }
                        } else if (optionCursor == 0) {
                            BattleCanvas.dataLoaded = true;
                        } else {
                            BattleCanvas.dataLoaded = false;
                        }
                    } else if (BattleCanvas.isPressed(KEY_RIGHT)) {
                        if (menuCursor == 0) {
                            topMenuIndex = (byte) ((topMenuIndex + 1) % 2);
                        } else {
                            optionCursor = (byte) ((optionCursor + 1) % 2);
                        }
                        if (menuCursor == 0) {
                            if (topMenuIndex == 1) {
                                BattleCanvas.musicEnabled = false;
                                BattleCanvas.frameTicks = 4;
                            } else {
                                BattleCanvas.musicEnabled = true;
                                BattleCanvas.frameTicks = 1;
                            }
                        } else if (optionCursor == 0) {
                            BattleCanvas.dataLoaded = true;
                        } else {
                            BattleCanvas.dataLoaded = false;
                        }
                    } else if (BattleCanvas.isPressed(KEY_CONFIRM)) {
                        // Confirm keeps whatever Left and Right already applied, while Back below
                        // also slides out but restores the entry snapshot. KEY_CONFIRM is tested
                        // first.
                        items[0].setMove(3, 70, 0);
                        rowTargetX = -222;
                        itemIndex = 0;
                        phase = 2;
                    } else if (BattleCanvas.isPressed(KEY_BACK)) {
                        items[0].setMove(3, 70, 0);
                        rowTargetX = -222;
                        itemIndex = 0;
                        phase = 2;
                        // Back restores the snapshot taken on entry for both rows.
                        if (savedMenuIndex == 1) {
                            BattleCanvas.musicEnabled = false;
                            BattleCanvas.frameTicks = 4;
                        } else {
                            BattleCanvas.musicEnabled = true;
                            BattleCanvas.frameTicks = 1;
                        }
                        if (savedOptionIndex == 0) {
                            BattleCanvas.dataLoaded = true;
                        } else {
                            BattleCanvas.dataLoaded = false;
                        }
                    }
                }
                // drawSettings stops drawing toggles once phase reaches 2, so clearing
                // toggleSprite here cannot affect drawing.
                if (phase == 3) {
                    toggleSprite = null;
                    int r;
                    // popScreen returns the state to go back to. Only the main menu (4) needs its
                    // sprites rebuilt here.
                    if ((r = battleCanvas.popScreen()) == 4)
                        enterState(4);
                    return;
                }
                break;

            case 8:
                if (BattleCanvas.isPressed(KEY_UP)) {
                    // Page keys move through text-box slot 0; KEY_ACCEPT pages forward like Down.
                    GameUtil.previousTextPage(0);
                } else if (BattleCanvas.isPressed(KEY_DOWN) || BattleCanvas.isPressed(KEY_ACCEPT)) {
                    GameUtil.nextTextPage(0);
                } else if (BattleCanvas.isPressed(KEY_BACK)) {
                    titleSprite = null;
                    GameUtil.clearTextBox(0);
                    // Help returns to whatever state popScreen yields, re-entering it so that
                    // state's sprites exist again.
                    enterState(battleCanvas.popScreen());
                }
                break;

            case 9:
                if (phase == 1) {
                    if (BattleCanvas.isPressed(KEY_UP)) {
                        // Two rows, so both keys toggle between them.
                        menuCursor = (byte) ((menuCursor + 1) % 2);
                    } else if (BattleCanvas.isPressed(KEY_DOWN)) {
                        menuCursor = (byte) ((menuCursor + 1) % 2);
                    } else if (BattleCanvas.isPressed(KEY_CONFIRM)) {
                        items[0].setMove(3, 70, 0);
                        rowTargetX = -222;
                        itemIndex = 0;
                        phase = 2;
                    } else if (BattleCanvas.isPressed(KEY_BACK)) {
                        // Back pushes the main menu directly instead of sliding the rows out.
                        battleCanvas.pushScreen(4, -1);
                    }
                }
                if (phase == 3) {
                    // Row 0 always starts stage 1 fresh. Row 1 restores the saved stage only when
                    // recordExists is set, and otherwise falls back to a fresh start.
                    if (menuCursor != 0 && battleCanvas.recordExists) {
                        battleCanvas.restoreStage(1);
                    } else {
                        battleCanvas.initStage(1);
                    }
                    // After the stage is set up, screen 5 drops the menu sprites and menu 0 is
                    // shown.
                    battleCanvas.pushScreen(5, 2);
                    battleCanvas.showMenu(0, -1);
                    return;
                }
                break;

            case 10:
                // Leaves on Confirm or once scrollOffset reaches 240. From -220 at 3 px per frame
                // that takes 154 frames of phase 8, since -220 + 3 × 154 = 242.
                if (BattleCanvas.isPressed(KEY_CONFIRM) || scrollOffset >= 240) {
                    particles = null;
                    GameUtil.releaseImages();
                    battleCanvas.pushScreen(2, -1);
                    return;
                }
                break;

            case 11:
                if (phase == 1) {
                    if (BattleCanvas.isPressed(KEY_DOWN)) {
                        // Down adds 1 and Up adds 2 mod 3, which steps back one: 0 becomes 2.
                        menuCursor = (byte) ((menuCursor + 1) % 3);
                    } else if (BattleCanvas.isPressed(KEY_UP)) {
                        menuCursor = (byte) ((menuCursor + 2) % 3);
                    }
                    // This test sits outside the direction chain, so a frame that moves the cursor
                    // can also start the exit with the new row.
                    if (BattleCanvas.isPressed(KEY_CONFIRM) || BattleCanvas.isPressed(KEY_CANCEL)) {
                        items[0].setMove(3, 70, 0);
                        rowTargetX = -222;
                        itemIndex = 0;
                        phase = 2;
                    }
                }
                if (phase == 3) {
                    // The chosen row, 0 to 2, becomes the difficulty before the stage is reset.
                    BattleCanvas.difficulty = menuCursor;
                    battleCanvas.resetStage();
                    battleCanvas.pushScreen(5, 2);
                    battleCanvas.showMenu(0, -1);
                    return;
                }
                break;

            case 12:
                // Sound prompt: Confirm turns music on and Back turns it off, and both go to the
                // title. Confirm is tested first.
                if (BattleCanvas.isPressed(KEY_CONFIRM)) {
                    BattleCanvas.musicEnabled = true;
                    battleCanvas.setScreen(2);
                    return;
                }
                if (BattleCanvas.isPressed(KEY_BACK)) {
                    BattleCanvas.musicEnabled = false;
                    battleCanvas.setScreen(2);
                }
                break;

            case 20:
                if (BattleCanvas.isPressed(KEY_UP)) {
                    // Adding 3 mod 4 steps up with wrap-around, as on the main menu.
                    topMenuIndex = (byte) ((topMenuIndex + 3) % 4);
                } else if (BattleCanvas.isPressed(KEY_DOWN)) {
                    topMenuIndex = (byte) ((topMenuIndex + 1) % 4);
                } else if (BattleCanvas.isPressed(KEY_CONFIRM)) {
                    switch (topMenuIndex) {
                        case 0:
                            // Mode 3 is the paused-dialogue marker set by updateDialogue.
                            // Copying savedDialogueMode back resumes the dialogue in the mode it
                            // had before the pause menu opened.
                            if (GameUtil.dialogueMode == 3)
                                GameUtil.dialogueMode = GameUtil.savedDialogueMode;
                            battleCanvas.popScreen();
                            break;
                        case 1:
                            battleCanvas.pushScreen(6, -1);
                            break;
                        case 2:
                            battleCanvas.pushScreen(8, -1);
                            break;
                        case 3:
                            battleCanvas.endGame();
                            // Ends the running game, then opens the main menu.
                            battleCanvas.pushScreen(4, 2);
                            break;
                    }
                } else if (BattleCanvas.isPressed(KEY_BACK)) {
                    if (GameUtil.dialogueMode == 3)
                        GameUtil.dialogueMode = GameUtil.savedDialogueMode;
                    battleCanvas.popScreen();
                }
                // Keys are cleared on every call for screen 20, whichever branch ran.
                BattleCanvas.clearKeys();
                return;
        }
    }

    /**
     * Fills the screen black and draws text 12 in white, anchored by BOTTOM|HCENTER (33) at
     * metrics[8], metrics[11], then two icons.
     */
    public static void drawSoundPrompt(final Graphics graphics) {
        GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
        GameUtil.drawStringAt(graphics, GameUtil.getText(12), GameUtil.metrics[8], GameUtil.metrics[11], 33, 16777215);
        BattleCanvas.drawIcon(13, 1);
        BattleCanvas.drawIcon(14, 0);
    }

/* =================== rendering =================== */

    final void drawEnding(final Graphics dc) {
        // Each frame clears, advances the phase state, then draws the columns, the three strips
        // and, in phase 8, the particles.
        clearBackdrop();
        switch (phase) {
            case 0:
            case 2:
            case 4:
            case 6:
                // Even phases resize one column at a time. Example: at speed 12 with limit 118,
                // column 0 grows 12, 24, …, 108, then 120 clamps to 118 and itemIndex moves to 1.
                if (itemIndex == 0) {
                    column0Pos += scrollSpeed;
                    if (scrollSpeed > 0 && column0Pos >= scrollLimit
                            || scrollSpeed < 0 && column0Pos <= scrollLimit) {
                        column0Pos = scrollLimit;
                        if (scrollForward)
                            itemIndex++;
                        else
                            itemIndex--;
                    }
                } else if (itemIndex == 1) {
                    column1Pos += scrollSpeed;
                    if (scrollSpeed > 0 && column1Pos >= scrollLimit
                            || scrollSpeed < 0 && column1Pos <= scrollLimit) {
                        column1Pos = scrollLimit;
                        if (scrollForward)
                            itemIndex++;
                        else
                            itemIndex--;
                    }
                } else if (itemIndex == 2) {
                    column2Pos += scrollSpeed;
                    if (scrollSpeed > 0 && column2Pos >= scrollLimit
                            || scrollSpeed < 0 && column2Pos <= scrollLimit) {
                        column2Pos = scrollLimit;
                        if (scrollForward)
                            itemIndex++;
                        else
                            itemIndex--;
                    }
                } else {
                    // When itemIndex leaves 0 to 2 (3 going forward, -1 going back), the phase
                    // becomes odd and the tick count resets for the pause.
                    phase++;
                    GameUtil.tickCount = 0L;
                }
                break;

            case 1:
            case 3:
            case 5:
            case 7:
                // Odd phases wait 8 ticks, then set the next pass. After phases 1 and 5, columns
                // shrink from column 2 down at -24 to 0 (118 → 94, 70, 46, 22, then -2 clamped to
                // 0). After 3 and 7 they grow again from column 0 at 12, even in profiles that
                // started at 20.
                if (GameUtil.tickCount >= 8L) {
                    if (phase == 1 || phase == 5) {
                        scrollSpeed = -24;
                        scrollLimit = 0;
                        itemIndex = 2;
                        scrollForward = false;
                    } else {
                        scrollSpeed = 12;
                        scrollLimit = 118;
                        itemIndex = 0;
                        scrollForward = true;
                    }
                    phase++;
                    // After two grow passes and two shrink passes, phase 8 starts the vertical
                    // text and the particle list.
                    if (phase == 8) {
                        particles = new Vector();
                        scrollOffset = -220;
                    }
                }
                break;

            case 8: {
                int y0 = 0;
                switch (GMIDlet.deviceIndex) {
                    case 0:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 18:
                        y0 = 18;
                        break;
                    case 1:
                    case 2:
                    case 8:
                    case 17:
                    case 19:
                        y0 = 38;
                        break;
                }
                // One particle is spawned every fourth tick, and only in the listed profiles; the
                // same list gates updateParticles.
                if (GameUtil.tickCount % 4L == 0L) {
                    switch (GMIDlet.deviceIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 8:
                        case 16:
                        case 17:
                        case 19: {
                            // Particles spawn below seven glyph rows of the vertical text and keep
                            // 54 px clear above the screen bottom.
                            int minY = y0 + 7 * (GameUtil.metrics[7] + 1);
                            int range = GameUtil.metrics[5] - minY - 54;
                            int spawnY = minY;
                            if (particleCount <= 26) {
                                final Rect rect;
                                (rect = new Rect(this)).top = -40;
                                // Rect fields are reused: top is the x (starting off-screen at
                                // -40), right is the y, bottom is the per-frame speed (6 plus a
                                // random part), and left is the icon id.
                                rect.right = spawnY + GameUtil.nextRandom(range);
                                rect.bottom = GameUtil.nextRandom(9) + 6;
                                rect.left = 20 + particleCount;
                                particleCount++;
                                particles.addElement(rect);
                            }
                            break;
                        }
                    }
                }
                // The text moves right 3 px per frame.
                scrollOffset += 3;
                // Line i is drawn at scrollOffset + 2 × metrics[6] × (9 - i), so the last line is
                // leftmost and the first is rightmost, with columns two glyph widths apart.
                for (int i = scrollLines.length - 1; i >= 0; i--) {
                    drawVerticalText(BattleCanvas.graphics, scrollLines[i],
                            scrollOffset + (GameUtil.metrics[6] << 1) * (scrollLines.length - 1 - i),
                            y0, GameUtil.metrics[7] + 1, 13677960);
                }
                break;
            }
        }
        // Columns show during phases 0 to 7. drawStepIndicator frames 5, 4 and 3 are used in
        // phases 0 to 3 and frames 2, 1 and 0 in phases 4 to 7. Each clip is 31 wide and
        // columnNPos tall, so a column is revealed from its top down.
        if (phase >= 0 && phase <= 7) {
            int steps;
            if (phase >= 0 && phase <= 3)
                steps = 5;
            else
                steps = 2;
            dc.setClip(column0X, column0Y, 31, column0Pos);
            drawStepIndicator(dc, steps, column0X, column0Y);
            dc.setClip(column1X, column1Y, 31, column1Pos);
            drawStepIndicator(dc, steps - 1, column1X, column1Y);
            dc.setClip(column2X, column2Y, 31, column2Pos);
            drawStepIndicator(dc, steps - 2, column2X, column2Y);
        }
        // Each strip is drawn twice, at its offset and 240 px to the left, so the 240-px image
        // tiles without a gap as the offset wraps. The -77 and -30 shifts choose different rows of
        // the image.
        dc.setClip(bgScrollX0, GameUtil.metrics[5] - band0Height, 240 - bgScrollX0, band0Height);
        dc.drawImage(GameUtil.images[14], bgScrollX0, GameUtil.metrics[5] - band0Height - 77, 20);
        dc.setClip(bgScrollX0 - 240, GameUtil.metrics[5] - band0Height, 240, band0Height);
        dc.drawImage(GameUtil.images[14], bgScrollX0 - 240, GameUtil.metrics[5] - band0Height - 77, 20);
        dc.setClip(bgScrollX1, GameUtil.metrics[5] - band1Height, 240 - bgScrollX1, band1Height);
        dc.drawImage(GameUtil.images[14], bgScrollX1, GameUtil.metrics[5] - band1Height - 30, 20);
        dc.setClip(bgScrollX1 - 240, GameUtil.metrics[5] - band1Height, 240, band1Height);
        dc.drawImage(GameUtil.images[14], bgScrollX1 - 240, GameUtil.metrics[5] - band1Height - 30, 20);
        dc.setClip(bgScrollX2, GameUtil.metrics[5] - band2Height, 240, band2Height);
        dc.drawImage(GameUtil.images[14], bgScrollX2, GameUtil.metrics[5] - band2Height, 20);
        dc.setClip(bgScrollX2 - 240, GameUtil.metrics[5] - band2Height, 240, band2Height);
        dc.drawImage(GameUtil.images[14], bgScrollX2 - 240, GameUtil.metrics[5] - band2Height, 20);
        // Offsets advance after drawing and wrap to 0 at 240.
        bgScrollX0 += bgScrollSpeed0;
        bgScrollX1 += bgScrollSpeed1;
        bgScrollX2 += bgScrollSpeed2;
        if (bgScrollX0 >= 240)
            bgScrollX0 = 0;
        if (bgScrollX1 >= 240)
            bgScrollX1 = 0;
        if (bgScrollX2 >= 240)
            bgScrollX2 = 0;
        if (phase == 8)
            switch (GMIDlet.deviceIndex) {
                case 0:
                case 1:
                case 2:
                case 8:
                case 16:
                case 17:
                case 19:
                    updateParticles();
            }
    }

    /**
     * Draws each particle, moves it right by its speed, and removes it once its x reaches
     * metrics[4]. The i-- keeps the index on the element that shifted into the removed slot.
     */
    private void updateParticles() {
        int i = 0;
        while (i < particles.size()) {
            Rect rect;
            BattleCanvas.drawIcon((rect = (Rect) particles.elementAt(i)).left, rect.top, rect.right);
            rect.top += rect.bottom;
            if (rect.top >= GameUtil.metrics[4]) {
                particles.removeElementAt(i);
                i--;
            }
            i++;
        }
    }

    /**
     * Draws one character per row, stepping lineH down from y, each anchored TOP|LEFT (20) at the
     * same x.
     */
    private static void drawVerticalText(final Graphics dc, final String text, final int x, final int y, final int lineH, final int color) {
        for (int i = 0; i < text.length(); i++) {
            final String substring = text.substring(i, i + 1);
            final int textColor = color;
            final int startY = y;
            final int lineOffset = i * lineH;
            final int drawX = x;
            final String glyph = substring;
            final Graphics target = dc;
            target.setColor(textColor);
            target.drawString(glyph, drawX, startY + lineOffset, 20);
        }
    }

    /**
     * Steps 0 to 5 select a frame offset of 31 × step, and any other step uses 0. The sheet is
     * drawn shifted left by that offset and up 131, so the caller's 31-wide clip shows one cell.
     * Example: step 3 draws at x - 93.
     */
    private static void drawStepIndicator(final Graphics graphics, final int step, final int x, final int y) {
        int frameOffset = 0;
        switch (step) {
            case 0:
                frameOffset = 0;
                break;
            case 1:
                frameOffset = 31;
                break;
            case 2:
                frameOffset = 62;
                break;
            case 3:
                frameOffset = 93;
                break;
            case 4:
                frameOffset = 124;
                break;
            case 5:
                frameOffset = 155;
                break;
        }
        graphics.drawImage(GameUtil.images[14], x - frameOffset, y - 131, 20);
    }

    /**
     * backdrop must be non-null here; enterState(5) nulls it, so draw methods that call this need
     * a state that rebuilt it.
     */
    private void clearBackdrop() {
        GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
        backdrop.redraw();
    }

    /**
     * Draws through BattleCanvas.graphics. The clip starts at y 40, and its height
     * titleRevealHeight reveals the title image downward.
     */
    final void drawTitle(final Graphics graphics) {
        clearBackdrop();
        int revealHeight = 0;
        int promptWidth = 0;
        int promptY = 0;
        switch (GMIDlet.deviceIndex) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 18:
                BattleCanvas.graphics.setClip(5 + baseX, 40, 165, titleRevealHeight);
                BattleCanvas.graphics.drawImage(GameUtil.images[6], 5 + baseX, 19, 20);
                revealHeight = 63;
                promptWidth = 133;
                promptY = 130;
                break;
            case 1:
            case 2:
            case 8:
            case 17:
            case 19:
                BattleCanvas.graphics.setClip(7, 40, 225, titleRevealHeight);
                BattleCanvas.graphics.drawImage(GameUtil.images[6], 7, 13, 20);
                revealHeight = 85;
                promptWidth = 181;
                promptY = 197;
                break;
        }
        switch (phase) {
            case 0:
                // In the first group the height goes 5, 10, …, 60, then 65 clamps to 63, so the
                // reveal takes 13 frames.
                titleRevealHeight += 5;
                if (titleRevealHeight > revealHeight) {
                    titleRevealHeight = revealHeight;
                    GameUtil.tickCount = 0L;
                    phase++;
                    return;
                }
                break;
            case 1:
                // Waits until more than 5 ticks have passed since the reveal finished.
                if (GameUtil.tickCount > 5L) {
                    phase++;
                    return;
                }
                break;
            case 2:
                // 闪烁的提示文字
                if (flashOn) {
                    blinkSprite.setSequence(6);
                    // Parsed as (mapViewWidth - promptWidth) >> 1, centring the prompt
                    // horizontally. The second sprite uses 87 as its width in the same way.
                    blinkSprite.setPosition(StateHolder.mapViewWidth - promptWidth >> 1, promptY);
                    blinkSprite.redraw();
                }
                // Flips the upper prompt whenever the tick count is a multiple of 10; the lower
                // sprite (sequence 2) is drawn on every frame of phase 2.
                if (GameUtil.tickCount % 10L == 0L)
                    flashOn = !flashOn;
                blinkSprite.setSequence(2);
                blinkSprite.setPosition(StateHolder.mapViewWidth - 87 >> 1, GameUtil.metrics[5] - 12);
                blinkSprite.redraw();
                break;
        }
    }

    /**
     * Phase -1 slides the bars 5 px per frame. Example: the top bar goes from -22 to 3 in 5
     * frames, then is snapped to 0 with the bottom bar at metrics[5] - rowSpacing. Phases 0 to 2
     * run the rows.
     */
    private void drawStage(final Graphics graphics, int mode) {
        clearBackdrop();
        switch (phase) {
            case -1:
                topBar.posY += 5;
                bottomBar.posY -= 5;
                if (topBar.posY >= 0) {
                    bottomBar.posY = GameUtil.metrics[5] - rowSpacing;
                    topBar.posY = 0;
                    phase++;
                }
                break;
            case 0:
            case 1:
            case 2:
                updateItems(mode);
                break;
        }
        topBar.redraw();
        bottomBar.redraw();
    }

    final void drawMainMenu(final Graphics graphics) {
        // Mode 0 picks label frames 0 to 3 in updateItems.
        drawStage(graphics, 0);
    }

    final void drawDifficultyMenu(final Graphics graphics) {
        // Mode 3 picks label frames 11 to 13.
        drawStage(graphics, 3);
    }

    /**
     * No bar animation here; mode 2 picks label frames 6 and 7.
     */
    final void drawNewGameMenu(final Graphics graphics) {
        clearBackdrop();
        topBar.redraw();
        bottomBar.redraw();
        updateItems(2);
    }

    private void updateItems(int mode) {
        switch (phase) {
            case 0:
            case 2:
                items[itemIndex].applyMove();
                for (int i = 0; i < items.length; i++)
                    items[i].redraw();
                // Items slide in one at a time. Phase 0 moves right until x reaches rowTargetX;
                // phase 2 moves left to the -222 set on confirm. The next item starts only once
                // the previous one lands, and after the last one phase becomes 1 (interactive) or
                // 3, which handleKey acts on.
                if (phase == 0 && items[itemIndex].posX >= rowTargetX
                        || phase == 2 && items[itemIndex].posX <= rowTargetX) {
                    items[itemIndex].posX = rowTargetX;
                    items[itemIndex].direction = 0;
                    if (++itemIndex >= items.length) {
                        ++phase;
                    } else {
                        if (phase == 0)
                            items[itemIndex].direction = 4;
                        else
                            items[itemIndex].direction = 3;
                        items[itemIndex].setMove(items[itemIndex].direction, 70, 0);
                    }
                }
                break;
            case 1:
                // Every row is updated each frame: the highlighted row slides right to
                // selectedRowX and the others slide back to rowTargetX, except mode 1, which only
                // swaps label sets.
                for (int cursorIdx = 0; cursorIdx < items.length; cursorIdx++) {
                    if (menuCursor == cursorIdx) {
                        if (mode != 0 && mode != 2 && mode != 3) {
                            // 设置界面：选中项只切到高亮标签
                            labels[cursorIdx].init(10, cursorIdx + 4);
                        } else {
                            // 选中项：滑出并切到高亮标签
                            items[menuCursor].setMove(4, 4, 0);
                            labels[menuCursor].setMove(4, 4, 0);
                            // Example: mode 2, row 1 gives frame 7 and mode 3, row 2 gives 13, the
                            // same frames enterState gave those labels.
                            int labelFrame;
                            if (mode == 0)
                                labelFrame = cursorIdx + 0;
                            else if (mode == 2)
                                labelFrame = cursorIdx + 6;
                            else
                                labelFrame = cursorIdx + 11;
                            labels[cursorIdx].init(10, labelFrame);
                        }
                    } else if (mode != 0 && mode != 2 && mode != 3) {
                        // Mode 1 unselected rows switch to the grey frame and snap to x 4 with no
                        // motion.
                        labels[cursorIdx].init(11, cursorIdx + 4);
                        labels[cursorIdx].posX = 4;
                        items[cursorIdx].direction = 0;
                        labels[cursorIdx].direction = 0;
                    } else {
                        int labelFrame;
                        if (mode == 0)
                            labelFrame = cursorIdx + 0;
                        else if (mode == 2)
                            labelFrame = cursorIdx + 6;
                        else
                            labelFrame = cursorIdx + 11;
                        // 非选中项：切到灰色标签，并归回原位
                        labels[cursorIdx].init(11, labelFrame);
                        items[cursorIdx].setMove(3, 4, 0);
                        labels[cursorIdx].setMove(3, 4, 0);
                    }
                    // 移动到位后停住
                    items[cursorIdx].applyMove();
                    labels[cursorIdx].applyMove();
                    // The selected item stops at selectedRowX, which is selectedShiftX (16) right
                    // of rowTargetX: -54 + 16 = -38. Its label stops at 4 + 16 = 20. Unselected
                    // items return to rowTargetX and their labels to 4.
                    if (items[cursorIdx].direction == 4 && items[cursorIdx].posX >= selectedRowX) {
                        items[cursorIdx].posX = selectedRowX;
                        items[cursorIdx].direction = 0;
                    } else if (items[cursorIdx].direction == 3 && items[cursorIdx].posX < rowTargetX) {
                        items[cursorIdx].posX = rowTargetX;
                        items[cursorIdx].direction = 0;
                    }
                    if (labels[cursorIdx].direction == 4 && labels[cursorIdx].posX >= 4 + selectedShiftX) {
                        labels[cursorIdx].posX = 4 + selectedShiftX;
                        labels[cursorIdx].direction = 0;
                    } else if (labels[cursorIdx].direction == 3 && labels[cursorIdx].posX < 4) {
                        labels[cursorIdx].posX = 4;
                        labels[cursorIdx].direction = 0;
                    }
                    items[cursorIdx].redraw();
                    labels[cursorIdx].redraw();
                }
                break;
        }
    }

    public final void drawPauseMenu(final Graphics graphics) {
        GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
        titleSprite.redraw();
        footerSprite.redraw();
        // Splits the height left after 18 px and four text lines into 5 equal gaps. Example: with
        // a height of 208 and a line height of 15, the gap is (208 - 18 - 60) / 5 = 26, so rows
        // sit at y 26, 67, 108 and 149.
        final int spacing = (GameUtil.metrics[5] - 18 - (GameUtil.metrics[7] << 2)) / 5;
        for (int i = 0; i < 4; i++) {
            // Red (0xFF0000) for the highlighted row, white otherwise, each centred by TOP|HCENTER
            // (17) at metrics[8].
            graphics.setColor(i == topMenuIndex ? 16711680 : 16777215);
            graphics.drawString(menuLabels[i], GameUtil.metrics[8], spacing + i * (GameUtil.metrics[7] + spacing), 17);
        }
    }

/* =================== on/off toggles =================== */

    public final void drawSettings(final Graphics graphics) {
        clearBackdrop();
        // Mode 1 keeps the rows still and only swaps the highlighted label.
        updateItems(1);
        if (phase < 2) {
            drawToggle(toggleX, musicToggleY, topMenuIndex);
            drawToggle(toggleX, optionToggleY, optionCursor);
        }
    }

    /**
     * Draws the on-mark, separator and off-mark at x, x + 16 and x + 23. Set 10 is the highlighted
     * frame and 11 the grey one, so choice 0 lights the left mark.
     */
    private void drawToggle(int x, int y, int choice) {
        // One sprite is re-initialised and drawn three times per call. The separator always uses
        // the highlighted set 10.
        if (choice == 0)
            toggleSprite.init(10, 8);
        else
            toggleSprite.init(11, 8);
        toggleSprite.setPosition(x, y);
        toggleSprite.redraw();
        toggleSprite.init(10, 10);
        toggleSprite.setPosition(x + 16, y);
        toggleSprite.redraw();
        if (choice == 1)
            toggleSprite.init(10, 9);
        else
            toggleSprite.init(11, 9);
        toggleSprite.setPosition(x + 16 + 7, y);
        toggleSprite.redraw();
    }

/* =================== help / dialogue =================== */

    public final void drawHelp() {
        GameUtil.fillRect(0, 0, GameUtil.metrics[4], GameUtil.metrics[5], 0);
        titleSprite.redraw();
        // Paints text-box slot 0, set up by enterState(8) and paged by handleKey.
        GameUtil.drawTextBox(0, 16777215, true);
    }

    /**
     * Text format: a two-digit actor number, the line, and optionally a '|'. When any '|' follows
     * the first character, the last character is dropped. Example: "07Hi|" gives actor 7, text
     * "Hi" and hasPipe true. Integer.parseInt throws NumberFormatException if the first two
     * characters are not digits.
     */
    public final boolean showDialogue(int textId, int bubbleMode, boolean showName) {
        dialogueTextId = textId;
        int endOffset;
        String str = GameUtil.getAltText(dialogueTextId);
        if (str.indexOf('|') > 0) {
            hasPipe = true;
            endOffset = str.length() - 1;
        } else {
            hasPipe = false;
            endOffset = str.length();
        }
        int parsedId;
        // A prefix of 99 keeps the previous actorId.
        if ((parsedId = Integer.parseInt(str.substring(0, 2))) < 99)
            actorId = parsedId;
        BattleCanvas.log("setactorId=" + actorId);

        if (showName) {
            if (BattleCanvas.actionFlag == 0) {
                if (textId != 275 && textId != 278) {
                    // formationSlots is indexed with the parsed id, but its entries are unitId + 1,
                    // hence actorId - 1. Texts 275 and 278 instead take slot 3 with portrait index
                    // 55.
                    actorId = battleCanvas.formationSlots[actorId][0];
                    actorIndex = battleCanvas.world.units[actorId - 1].unitType;
                } else {
                    actorId = battleCanvas.formationSlots[3][0];
                    actorIndex = 55;
                }
                // The portrait icon is offset 20 from actorIndex.
                // drawDialogue reads the name text at 1 + actorIndex.
                portraitIconId = actorIndex + 20;
            } else {
                // For nonzero actionFlag, actorId is taken as a unit number, so the name and
                // portrait index is actorId - 1.
                actorIndex = actorId - 1;
                portraitIconId = actorIndex + 20;
            }
            showActorName = true;
        } else {
            showActorName = false;
        }
        // Centres whole characters: the text width modulo the glyph width metrics[6], halved.
        // Example: drawW 240, drawX 0, inset 40 gives 200 % 12 = 8, then 8 >> 1 = 4 px on each
        // side.
        int padding = (panel.drawW - (panel.drawX + panelInset)) % GameUtil.metrics[6] >> 1;
        int innerPadding = (panel.drawW - (panel.drawX + (innerInset >> 1))) % GameUtil.metrics[6] >> 1;
        // With a name, the text starts after panelInset to leave room for the portrait; without
        // one it uses half of innerInset and loses 8 more px of width. Both start half of
        // textPaddingY below the panel top.
        if (showName)
            GameUtil.initTextBox(1, str.substring(2, endOffset),
                    panel.drawX + panelInset + padding,
                    panel.drawY + (textPaddingY >> 1),
                    panel.drawW - (panel.drawX + panelInset) - (padding << 1),
                    panel.drawH - textPaddingY + 1);
        else
            GameUtil.initTextBox(1, str.substring(2, endOffset),
                    panel.drawX + (innerInset >> 1) + innerPadding,
                    panel.drawY + (textPaddingY >> 1),
                    panel.drawW - (panel.drawX + (innerInset >> 1)) - (innerPadding << 1) - 8,
                    panel.drawH - textPaddingY + 1);
        GameUtil.setText(GameUtil.secondText, str.substring(2, endOffset));
        // dialogueMode: 1 steps through lines, 2 shows a single text, 0 closes and 3 is paused.
        GameUtil.dialogueMode = bubbleMode;
        // Always returns true.
        return true;
    }

    /**
     * Clears the dialogue box. In mode 1, a line without a pipe loads the next text id with a
     * name. A pipe line ends the talk and hands control back according to actionFlag.
     */
    private void advanceDialogue(int n) {
        GameUtil.clearTextBox(1);
        if (GameUtil.dialogueMode == 1) {
            if (hasPipe) {
                GameUtil.dialogueMode = 0;
                if (BattleCanvas.actionFlag == 0) {
                    battleCanvas.onFlowEvent(19);
                    return;
                }
                if (BattleCanvas.actionFlag == 1) {
                    battleCanvas.onFlowEvent(21);
                    return;
                }
                if (BattleCanvas.actionFlag == 2) {
                    // actionFlag 2 closes the defeat speech and puts the speaking unit into state
                    // 6, keeping its facing.
                    BattleCanvas.defeatSpeechOpen = false;
                    battleCanvas.world.units[BattleCanvas.speakingUnit].setStateAndDirection(6,
                            battleCanvas.world.units[BattleCanvas.speakingUnit].direction);
                    return;
                }
                if (BattleCanvas.actionFlag == 3) {
                    battleCanvas.onFlowEvent(5);
                    return;
                }
                if (BattleCanvas.actionFlag == 4) {
                    // actionFlag 4 sends flow event 19 while the canvas is busy and event 0
                    // otherwise.
                    if (battleCanvas.busy) {
                        battleCanvas.onFlowEvent(19);
                        return;
                    }
                    battleCanvas.onFlowEvent(0);
                    return;
                }
                if (BattleCanvas.actionFlag == 5) {
                    battleCanvas.onFlowEvent(4);
                    return;
                }
                // Any actionFlag outside 0 to 5 opens menu 1.
                battleCanvas.showMenu(1, 2);
                return;
            }
            // canInteract stays false until updateDialogue sees that panning has stopped, so the
            // next line is not drawn mid-pan.
            canInteract = false;
            dialogueTextId++;
            showDialogue(dialogueTextId, 1, true);
        } else if (GameUtil.dialogueMode == 2 && hasPipe) {
            GameUtil.dialogueMode = 0;
        }
    }

    public final void updateDialogue() {
        switch (GameUtil.dialogueMode) {
            case 1:
                // With actionFlag 0 the view walks toward the speaker, and the page keys are
                // ignored until panning clears.
                if (BattleCanvas.actionFlag == 0) {
                    battleCanvas.stepToward(battleCanvas.world.units[actorId - 1].posX,
                            battleCanvas.world.units[actorId - 1].posY);
                    canInteract = false;
                }
                if (!battleCanvas.panning)
                    canInteract = true;
                // A page key moves within the current text; once nextTextPage returns false, the
                // dialogue advances to the next line or ends.
                if (!battleCanvas.panning
                        && (BattleCanvas.isPressed(KEY_DOWN) || BattleCanvas.isPressed(KEY_ACCEPT))
                        && !GameUtil.nextTextPage(1))
                    advanceDialogue(1);
                if (BattleCanvas.isPressed(KEY_SKIP)) {
                    // Skip parks the dialogue: dialogueMode 3 marks it paused and savedDialogueMode
                    // keeps the mode it was in (1 here, 2 below), so the pause menu can put it back
                    // when it closes.
                    GameUtil.dialogueMode = 3;
                    GameUtil.savedDialogueMode = 1;
                    GameUtil.canvas.pushScreen(20, -1);
                } else if (BattleCanvas.isPressed(KEY_CANCEL)) {
                    // Cancel only sets awaitingKey on the canvas; the dialogue mode is left as it
                    // is.
                    GameUtil.canvas.awaitingKey = true;
                }
                break;

            case 2:
                // Mode 2 does no panning and pages only on KEY_ACCEPT.
                if (BattleCanvas.isPressed(KEY_ACCEPT)) {
                    if (!GameUtil.nextTextPage(1)) {
                        advanceDialogue(1);
                    }
                } else if (BattleCanvas.isPressed(KEY_SKIP)) {
                    GameUtil.dialogueMode = 3;
                    GameUtil.savedDialogueMode = 2;
                    GameUtil.canvas.pushScreen(20, -1);
                } else if (BattleCanvas.isPressed(KEY_CANCEL)) {
                    GameUtil.canvas.awaitingKey = true;
                }
                break;
        }
    }

    public final void drawDialogue() {
        if (GameUtil.dialogueMode != 0) {
            switch (GameUtil.dialogueMode) {
                case 1:
                case 2:
                    // Blacks out the strip below the map view, then redraws the panel. The
                    // portrait, name and text follow only after panning has stopped.
                    GameUtil.fillRect(0, StateHolder.mapViewHeight, StateHolder.mapViewWidth, GameUtil.metrics[5] - StateHolder.mapViewHeight, 0);
                    panel.redraw();
                    if (!battleCanvas.panning && canInteract) {
                        if (showActorName) {
                            // Centres a 32-px icon across three glyph widths. Example: a width of
                            // 12 gives (36 - 32) >> 1 = 2.
                            int iconOffset = 3 * GameUtil.metrics[6] - 32 >> 1;
                            BattleCanvas.drawIcon(portraitIconId, 6 + baseX + iconOffset, panel.posY + portraitOffsetY);
                            String name = GameUtil.getAltText(1 + actorIndex);
                            GameUtil.drawSpacedString(BattleCanvas.graphics, name,
                                    6 + baseX, panel.posY + nameOffsetY, 20, 16777215);
                        }
                        // Paints text-box slot 1, set up by showDialogue.
                        GameUtil.drawTextBox(1, 16777215, false);
                    }
                    break;
            }
        }
    }
}
