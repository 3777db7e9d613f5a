/*
 * Shared behaviour for every unit on the battle grid: each unit keeps its cell, stats, path and
 * animation state here, and builds the int grids for move reach, attack area and command area that
 * buildMarkerArray turns into marker sprites. An action starts in selectTile. It either calls
 * finishMove, which prices the path and starts a walk that updateMoveStep plays one cell at a
 * time, or calls collectTargets, which fills GameUtil.canvas.pending with unit ids and ground ids
 * of 200 and up. startAttackOn, playAttackEffect, applyHit and endAttack then animate and resolve
 * the hits, and checkHurtFinished reports when every target has settled. updateState and drawState
 * run each frame to finish hurt, death and defeat sequences, and most coordination goes through
 * state on GameUtil.canvas, where world.units is indexed by unitId while map cells and formation
 * slots store unitId + 1.
 */
import java.util.Vector;

/**
 * 地图上单位的基类：指挥官（CombatUnit）与士兵（TroopSprite）共用的移动、攻击表现、受伤动画与范围计算。
 */
public abstract class MapUnit extends AnimatedObject {
    /** 每步移动的横向像素 */
    private int moveStepX;
    /** 每步移动的纵向像素 */
    private int moveStepY;
    /**
     * Base value written into this unit's map cell. finishMove and updateMoveStep store frameBase
     * + 5 with unitId + 1 when the unit stands on a cell, and finishMove calls resetCell with
     * frameBase when the unit leaves it.
     */
    int frameBase;
    int maxHp;
    /** 所在格的列 */
    int mapCol;
    /** 所在格的行 */
    int mapRow;
    /** 移动中的格子索引：row * mapWidth + col */
    int tileIndex;
    int lastExpGain;
    int appearTurn;
    int speedLevel;
    int nearestIndex;
    /**
     * Index into GameUtil.canvas.world.units. Map cells, formationSlots and targetIndex hold
     * unitId + 1, so 0 can mean empty there, while pending holds the plain unitId.
     */
    int unitId;
    /**
     * Energy charged by the last finishMove, which is the sum of entry costs along the path.
     * selectTile resets it to 0 when an attack goes ahead.
     */
    int lastMoveCost;
    /**
     * Set to GameUtil.canvas.round + 2 for every member of formation 0 when the stage 12 commander
     * of unitType 55 in formation 2 dies.
     */
    int lastAttackTurn;
    /**
     * Target cell picked at random from BattleAi.originPoints by computeOrigin.
     */
    int originCol;
    int originRow;
    /**
     * Cleared for each member of an enemy formation by the stage 5 trigger in tryTriggerSkill.
     */
    boolean actionDone;
    /**
     * Row of GameUtil.canvas.formationSlots this unit belongs to. In that row, slot 0 holds the
     * leader's unitId + 1, slots 1 to 4 the soldiers' ids + 1 (0 when empty), slot 5 a count that
     * drops by one when a member dies, and slot 6 is set to 3 when the leader dies.
     */
    int groupIndex;
    /** 阵营 */
    int team;
    /** 单位类别：0 指挥官，1 士兵 */
    int unitKind;
    int unitType;
    /** 在队伍槽位中的索引 */
    int slotIndex;
    /**
     * When 1 on a commander, on a soldier's leader, or on a kind 2 unit, getTileCost halves the
     * cost of tile 8. For commanders and soldiers it also makes getTerrainBonus return 10 on tile
     * 8.
     */
    int armorFlag;
    int reservedC;
    /** 地图文件中单位的第二个字：队伍、阵营、角色等 */
    int mapWord;
    /**
     * Current combat stats. loadStats copies attack, attackRange, defense and range into the base
     * fields below before any effect changes them.
     */
    int attack;
    int attackRange;
    int defense;
    int maxEnergy;
    int range;
    int hp;
    int baseAttack;
    int baseAttackRange;
    int baseDefense;
    /**
     * Action energy pool. loadStats resets it to 30, finishMove subtracts the move cost and clamps
     * at 0, and waitTurn subtracts 5. A target whose energy is -1 gets hurtState 1 instead of 0
     * from plain and ranged hits.
     */
    int energy;
    int baseRange;
    /** 本次受到的伤害数值 */
    int damageValue;
    /**
     * The 1-based id (unitId + 1) of the commander this unit chases, as set by findNearestTarget
     * and assignTargetIndex. ensureTarget picks again when getUnitById finds nothing for it.
     */
    int targetIndex;
    /**
     * Defence scale of a soldier in magic damage, set by loadStats: 100 for a commander or grouped
     * soldier, 75 for a lone soldier.
     */
    int strengthPercent;
    /**
     * Current animation state, changed through setStateAndDirection. updateState and drawState
     * branch on it each frame, and a state with no case there falls to their default branches and
     * gets sequence 0 in applyStateTransition.
     */
    int state;
    /**
     * Selects a block of 10 entries in BattleCanvas.moveCosts, so terrainClass 2 reads
     * moveCosts[20] to moveCosts[29].
     */
    int terrainClass;
    int attackMode;
    int attackLock;
    /** 受击结束后恢复到的状态 */
    int stateAfterAttack;
    /**
     * One row per effect kind, read as {value, turns left} by updateRegenEffects, which walks the
     * first 19 rows.
     */
    int[][] effectCounts;
    /**
     * unitId of a same-side neighbour chosen by collectTargets for attack part 12. applyHit's
     * paint 13 branch then makes this unit attack that neighbour.
     */
    int linkedId;
    /**
     * When false, getTileCost returns 100 for tile 8, so this unit cannot enter it. The stage 5
     * trigger sets it to true for enemy formation members.
     */
    boolean reachable;
    /**
     * Index in pathSteps of the cell the walk has reached. updateMoveStep advances it and resets
     * it to 0 when the walk ends.
     */
    private int pathIndex;
    /** 移动帧计数器 */
    private int moveTimer;
    /** 移动帧延迟 */
    private int moveDelay;
    /**
     * Budget left on arrival at each cell, indexed [row][col] and filled by spreadRange. A value
     * above 0 marks a cell the unit may pick. finishMove sets it to null, so selectTile returns at
     * once until a new range is built.
     */
    int[][] reachMap;
    /** 路径的格子序列：编码为 (x << 8) | y */
    short[] pathSteps;
    /**
     * Count of valid cells in pathSteps. It can be smaller than the array when moveOnMap appends
     * steps one by one, and finishMove and updateMoveStep read only this many.
     */
    int pathLength;
    /** 选中格的行 */
    int selectedRow;
    /** 选中格的列 */
    int selectedCol;
    /** 阵亡闪烁的间隔 */
    private int blinkInterval;
    /**
     * Progress of the hurt and death displays. It is -1 while the hit bounce plays, counts up from
     * 0 while the damage number shows until 5 ends it, and runs from 0 to 6 during the death
     * blink.
     */
    private int animPhase;
    /**
     * Frames left in the floating number, 20 at start and falling by 2. It also guards the flow:
     * playAttackEffect applies hits only while it is 0, and updateState and drawState run the hurt
     * logic only while it is above 1.
     */
    private int hurtTimer;
    /**
     * Reaction of an attack's target, chosen in startAttackOn. 0 plays state 3 at once and 2
     * starts the state 13 push-back. After the hit, 1 leads to state 10, and 3 leads to state 7
     * when the paint is 1. Values 2 and 4 keep applyHit from forcing state 12.
     */
    int hurtState;
    /**
     * Effect sprite attached to this unit during an attack. While it is not null, playAttackEffect
     * holds back the hits.
     */
    AnimatedObject effectSprite;
    /**
     * Set by applyStateTransition on entering states 3, 4 or 8, and cleared when playAttackEffect
     * creates the effect sprite, so each attack animation creates its effect once.
     */
    private boolean effectPending;
    static final int[][] roleTable = {{1}, {3}, {0}};
    static final int[] percentTable = {100, 133, 66, 66, 115, 50};
    /** 各技能类型无法穿过的地形 */
    private static int[][] blockedTerrainTable = {{10}, {8}, {1, 2, 3, 4, 5, 6, 7, 9}, {6, 8}};
    /**
     * Set by endAttack to 0 when damage was taken from hp and to 1 otherwise. drawAttackNumber
     * shows the state 8 and 11 number only when it is 0.
     */
    private int attackSkipped;
    /**
     * Pixel offset of the hit bounce. beginAnim sets it to 4 and each bounce tick negates it, so
     * the sprite jitters 4 px diagonally.
     */
    private int bounceStep;
    /**
     * Diamond of minimum command ranges centred on [3][3]; markCommandArea marks a cell when
     * commandRange is at least its value. Range 1 covers the centre and its four neighbours, and
     * range 2 adds the diagonals to make a 3x3 block. Range 3 adds the cells two steps straight
     * out, range 4 the cells one and two steps off on both axes, and range 5 the cells three steps
     * straight out. The 0 cells pass the test but write 0, which counts as unmarked.
     */
    private static int[][] commandPattern = {{0, 0, 0, 5, 0, 0, 0},
                                            {0, 0, 4, 3, 4, 0, 0},
                                            {0, 4, 2, 1, 2, 4, 0},
                                            {5, 3, 1, 1, 1, 3, 5},
                                            {0, 4, 2, 1, 2, 4, 0},
                                            {0, 0, 4, 3, 4, 0, 0},
                                            {0, 0, 0, 5, 0, 0, 0}};
    /**
     * Four orthogonal offsets paired by index: index 0 is (0, +1), 1 is (+1, 0), 2 is (0, -1) and
     * 3 is (-1, 0). collectTargets adds dxOrtho to the column, while spreadRange adds it to the
     * row; either way the four neighbours are the same set.
     */
    static final byte[] dxOrtho = {0, 1, 0, -1};
    static final byte[] dyOrtho = {1, 0, -1, 0};
    /**
     * The same four directions two cells away, used by the part 12 neighbour search when the first
     * target isSpecialUnit.
     */
    static final byte[] dxOrtho2 = {0, 2, 0, -2};
    static final byte[] dyOrtho2 = {2, 0, -2, 0};
    /**
     * Used only by spreadRange mode 4, which sets each entered cell to false and each in-bounds
     * neighbour it cannot afford to true. It must be allocated before that mode runs.
     */
    boolean[][] reachedFlags;
    /**
     * Spiral search runs as {dx, dy, length}. The first two rows each take one step, left and then
     * up. The rest run right, down, left and up, and findNearestEmptyTile lengthens each of those
     * runs by 2 every time it finishes one.
     */
    private static int[][] searchSteps = {{-1, 0, 1}, {0, -1, 1}, {1, 0, 2}, {0, 1, 2}, {-1, 0, 3}, {0, -1, 3}};
    /**
     * Working copy of searchSteps whose run lengths grow during a search.
     */
    private static int[][] activeSearchSteps;
    /**
     * Current run row and steps taken in it. Both are static and reset at the start of each
     * findNearestEmptyTile call.
     */
    private static int searchDirIndex = 0;
    private static int searchStepCount = 0;

    public MapUnit() {
    }

    /**
     * Picks the per-step pixel offsets and frame delay by device profile. Each step of
     * updateMoveStep or moveOnMap shifts the sprite by moveStepX or moveStepY while the unit's
     * cell changes by one.
     */
    public MapUnit(int type, int framesetId) {
        super(type, framesetId);
        // Profiles not listed leave step size and delay at 0.
        switch (GMIDlet.deviceIndex) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 18: {
                moveStepX = 22;
                moveStepY = 22;
                moveDelay = 1;
                break;
            }
            case 1:
            case 2:
            case 8:
            case 17:
            case 19: {
                moveStepX = 30;
                moveStepY = 30;
                moveDelay = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置朝向
     * @param dir 方向：1=上，2=下，3=左，4=右
     */
    public final void setDirection(int dir) {
        // Direction 4 sets mirrored because applyStateTransition gives directions 3 and 4 the same
        // sequences. Any other value clears it.
        direction = dir;
        mirrored = dir == 4;
    }

    /**
     * 以指挥官为中心标出菱形范围
     */
    final void markCommandArea() {
        // commandGrid is rebuilt from zero on every call, so no earlier pattern lingers;
        // refreshCommandArea relies on this after each move.
        GameUtil.canvas.commandGrid = null;
        GameUtil.canvas.commandGrid = new int[BattleMap.mapHeight][BattleMap.mapWidth];
        int startRow = 0;
        int startCol = 0;
        int range = 0;
        // A commander draws around its own cell with its own commandRange.
        if (unitKind == 0) {
            range = ((CombatUnit) this).commandRange;
            startRow = mapRow;
            startCol = mapCol;
        } else {
            // getUnitById takes unitId + 1, the same encoding formationSlots uses, while
            // world.units is indexed by unitId. A soldier draws the pattern around its leader,
            // using the leader's commandRange.
            CombatUnit leader = (CombatUnit) BattleMap.getUnitById(GameUtil.canvas.formationSlots[groupIndex][0]);
            range = leader.commandRange;
            startRow = leader.mapRow;
            startCol = leader.mapCol;
        }
        int[][] map = GameUtil.canvas.commandGrid;
        int cx = startCol;
        int cy = startRow;
        int startX = 0;
        int startY = 0;
        // rowOff and colOff put the pattern's centre [3][3] on the leader's cell. Example: a
        // leader at row 1, col 5 gives rowOff -2 and startX 2, so pattern rows 2 to 6 land on map
        // rows 0 to 4.
        int rowOff = cy - 3;
        if (rowOff < 0) {
            startX = 0 - rowOff;
        }
        int colOff = cx - 3;
        if (colOff < 0) {
            startY = 0 - colOff;
        }
        // Top and left overflow is skipped by starting at startX and startY, and bottom and right
        // overflow is dropped by the bounds test below.
        for (int row = startX; row < commandPattern.length; row++) {
            for (int col = startY; col < commandPattern[0].length; col++) {
                // Example: with commandRange 2, the five cells of value 1 and the four diagonals
                // of value 2 are written, giving the 3x3 block around the leader.
                if (range >= commandPattern[row][col]
                        && rowOff + row < BattleMap.mapHeight
                        && colOff + col < BattleMap.mapWidth) {
                    map[rowOff + row][colOff + col] = commandPattern[row][col];
                }
            }
        }
        // Markers are rebuilt only in actionMode 0, and areaType 3 gives them frame 1.
        if (GameUtil.canvas.actionMode == 0) {
            GameUtil.canvas.commandMarkers = buildMarkerArray(GameUtil.canvas.commandMarkers, GameUtil.canvas.commandGrid, 3);
        }
    }

    /**
     * 移动范围
     */
    final void computeMoveRange(int mode, int budget, int lock) {
        BattleCanvas.log(new StringBuffer().append("type=").append(mode)
                .append(";mf=").append(budget)
                .append(";near=").append(lock)
                .toString());
        // A fresh grid each call, because spreadRange only raises cell values and would keep stale
        // reach otherwise.
        reachMap = null;
        reachMap = new int[BattleMap.mapHeight][BattleMap.mapWidth];
        // Mode 0 adds one because spreadRange stores the budget at the start cell and a cell
        // counts only when its value stays above 0. Example: budget 3 becomes 4, a cost 1
        // neighbour keeps 3, and a further cost 2 cell keeps 1, so cells whose summed cost is at
        // most 3 are marked.
        int totalRange = budget;
        if (mode == 0) {
            totalRange = budget + 1;
        }
        spreadRange(reachMap, mapRow, mapCol, totalRange, mode, lock);
        // Mode 1 with lock 0 gives a minimum range: the start cell holds totalRange and its
        // neighbours totalRange - 1, and clearRange removes both rings.
        if (lock == 0 && mode == 1) {
            clearRange(reachMap, totalRange);
        }
        // Mode 0 markers use areaType 0, which highlights cells also in commandGrid; any other
        // mode uses plain frame 0.
        int areaType = 0;
        if (mode > 0) {
            areaType = 1;
        }
        if (GameUtil.canvas.actionMode == 0) {
            GameUtil.canvas.moveMarkers = buildMarkerArray(GameUtil.canvas.moveMarkers, reachMap, areaType);
        }
    }

    /**
     * Turns every cell above 0 into a marker sprite in row-major order. A null map returns the
     * incoming array unchanged; otherwise a counting pass sizes a new array exactly. The byte loop
     * counters hold only for maps up to 127 cells on a side.
     */
    private static AnimatedObject[] buildMarkerArray(
            AnimatedObject[] cells, int[][] map, int areaType) {
        if (map == null) {
            return cells;
        }
        int count = 0;
        for (byte row = 0; row < BattleMap.mapHeight; row++) {
            for (byte col = 0; col < BattleMap.mapWidth; col++) {
                if (map[row][col] > 0) {
                    count++;
                }
            }
        }
        // The incoming array is replaced, not reused.
        cells = new AnimatedObject[count];
        int pos = 0;
        for (byte row = 0; row < BattleMap.mapHeight; row++) {
            for (byte col = 0; col < BattleMap.mapWidth; col++) {
                if (map[row][col] > 0) {
                    if (areaType == 0) {
                        // Move markers on cells that the command pattern also covers use frame 3,
                        // so overlapping cells stand out.
                        if (GameUtil.canvas.commandGrid != null
                                && GameUtil.canvas.commandGrid[row][col] > 0) {
                            cells[pos] = new AnimatedObject(5, 3);
                        } else {
                            cells[pos] = new AnimatedObject(5, 0);
                        }
                    } else if (areaType == 1) {
                        cells[pos] = new AnimatedObject(5, 0);
                    } else if (areaType == 2) {
                        cells[pos] = new AnimatedObject(5, 2);
                    } else if (areaType == 3) {
                        cells[pos] = new AnimatedObject(5, 1);
                    }
                    // Markers sit at the cell's top-left pixel. For example, col 3 with 24 px
                    // tiles gives anchorX 72.
                    cells[pos].anchorX = col * BattleMap.tileWidth;
                    cells[pos].anchorY = row * BattleMap.tileHeight;
                    pos++;
                }
            }
        }
        return cells;
    }

    /**
     * Handles a picked cell. actionKind 0 moves, and 1, 2 and 3 become collectTargets kinds 0
     * (plain hit), 1 (magic part) and 2 (item). After a successful pick the cost is paid, and a
     * stage combo may replace the normal flow event.
     */
    final void selectTile(int actionKind, int row, int col) {
        BattleCanvas.log(new StringBuffer().append("rect row=").append(row)
                .append(";rect col=").append(col)
                .toString());
        // Team 0 starts from -1, so a rejected pick leaves no selection. Other teams keep the cell
        // the AI wrote.
        if (team == 0) {
            selectedRow = -1;
            selectedCol = -1;
        }
        if (reachMap == null) {
            return;
        }
        if (actionKind == 0) {
            // Team 0 may move only to a cell marked in reachMap. Other teams pass any cell, and
            // finishMove trims the AI path instead.
            if (team == 0 && reachMap[row][col] > 0 || team != 0) {
                MapUnit npc;
                // Another unit on the cell blocks the move. The unit's own cell passes and gives a
                // one-cell path that keeps it in place.
                if (team == 0
                        && (npc = BattleMap.findUnitAt(col, row, 2)) != null
                        && npc.unitId != unitId) {
                    return;
                }
                selectedRow = row;
                selectedCol = col;
                // finishMove prices the path, charges energy and starts the walk before flow event
                // 2 is raised.
                finishMove();
                GameUtil.canvas.onFlowEvent(2);
            }
            return;
        }
        // Attacks from team 0 must target a marked cell. For the AI the target comes from
        // BattleAi.targetRow and targetCol, and nothing is collected when either is negative.
        if (reachMap[row][col] <= 0
                && team == 0) {
            return;
        }
        if (team == 0) {
            collectTargets(actionKind - 1, GameUtil.canvas.attackPartId,
                    row, col);
        } else if (BattleAi.targetCol >= 0
                && BattleAi.targetRow >= 0) {
            collectTargets(actionKind - 1, GameUtil.canvas.attackPartId,
                    BattleAi.targetRow, BattleAi.targetCol);
        }
        // With no targets no cost is paid: the dialogue opens and the method returns before magic,
        // item or attack cost is spent.
        if (GameUtil.canvas.pending == null
                || GameUtil.canvas.pending.size() <= 0) {
            GameUtil.canvas.menu.showDialogue(183, 2, false);
            return;
        }
        lastMoveCost = 0;
        BattleCanvas.log(new StringBuffer().append("size=")
                .append(GameUtil.canvas.pending.size()).toString());
        // The cost is paid once per action, after the targets are known: magic cost for actionKind
        // 2, an item for 3, and the plain attack cost otherwise.
        if (actionKind == 2) {
            GameUtil.canvas.spendMagicCost(this, GameUtil.canvas.attackPartId);
        } else if (actionKind == 3) {
            GameUtil.canvas.spendItem(this, GameUtil.canvas.attackPartId);
        } else {
            BattleCanvas.payAttackCost(this);
        }
        boolean triggered = false;
        boolean skillTriggered;
        // Items (attackType 2) never trigger combos. On the listed stages the candidate combos are
        // tried in order, and the first match plays its event.
        if (GameUtil.canvas.attackType == 2) {
            skillTriggered = false;
        } else {
            // 各关卡的组合技触发条件
            switch (BattleCanvas.stageNumber) {
                case 3:
                    triggered = tryAdjacentSkill(43, 2, 0);
                    break;
                case 4:
                    if (!(triggered = tryAdjacentSkill(3, 42, 1))) {
                        triggered = tryAdjacentSkill(2, 42, 2);
                    }
                    if (!triggered) {
                        triggered = tryAdjacentSkill(1, 42, 3);
                    }
                    break;
                case 7:
                    triggered = tryAdjacentSkill(14, 2, 7);
                    break;
                case 12:
                    if (!(triggered = tryPairSkill(6, 1, 8))) {
                        triggered = tryPairSkill(6, 2, 9);
                    }
                    if (!triggered) {
                        triggered = tryPairSkill(6, 3, 10);
                    }
                    if (!triggered) {
                        triggered = tryPairSkill(6, 4, 11);
                    }
                    if (!triggered) {
                        triggered = tryPairSkill(6, 5, 12);
                    }
                    break;
                case 13:
                    if (!(triggered = trySoloSkill(4, 13))) {
                        triggered = trySoloSkill(3, 14);
                    }
                    break;
                case 15:
                    triggered = tryAdjacentSkill(14, 2, 17);
                    break;
                case 17:
                    triggered = tryAdjacentSkill(28, 30, 18);
                    break;
                default:
                    break;
            }
            skillTriggered = triggered;
        }
        // A combo plays its own event through playEvent, so flow event 5 is raised only when none
        // fired.
        if (!skillTriggered) {
            GameUtil.canvas.onFlowEvent(5);
        }
    }

    /**
     * 判断是否应该触发技能：指挥官到达指定区域时削弱敌军
     */
    final boolean tryTriggerSkill() {
        boolean triggered = false;
        switch (BattleCanvas.stageNumber) {
            case 5: {
                if (team != 0) {
                    break;
                }
                // The two loops only test whether the commander's cell lies in columns 3 to 5 and
                // rows 3 to 5.
                for (int col = 3; col < 6; col++) {
                    for (int row = 3; row < 6; row++) {
                        if (triggered = unitKind == 0
                                && BattleCanvas.eventTexts[4] >= 0
                                && col == mapCol
                                && row == mapRow) {
                            for (int slot = 0; slot < GameUtil.canvas.formationSlots.length;
                                 slot++) {
                                // Every formation whose leader is on team 1 is weakened, with all
                                // five member slots included.
                                int leaderIdx = GameUtil.canvas.formationSlots[slot][0] - 1;
                                if (leaderIdx >= 0
                                        && GameUtil.canvas.world.units[leaderIdx]
                                                .team == 1) {
                                    for (int m = 0; m < 5; m++) {
                                        int memberIdx = GameUtil.canvas.formationSlots[slot][m] - 1;
                                        if (memberIdx >= 0) {
                                            // The right shift halves hp and rounds down, so 75
                                            // becomes 37 and 1 becomes 0.
                                            GameUtil.canvas.world.units[memberIdx].hp >>= 1;
                                            GameUtil.canvas.world.units[memberIdx].reachable = true;
                                            GameUtil.canvas.world.units[memberIdx].actionDone = false;
                                        }
                                    }
                                }
                            }
                            // The event is shown with the actor set to this commander's unitType +
                            // 1, and the first match returns at once.
                            GameUtil.canvas.menu.actorId = unitType + 1;
                            BattleCanvas.playEvent(4, 4);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return triggered;
    }

    /**
     * Stage combos that need only the acting commander's type, played with playEvent(5, ...)
     * rather than the event 3 used by the checks in selectTile. On stage 7 unitType 3 is tried
     * before unitType 1.
     */
    final boolean tryComboSkill() {
        boolean triggered = false;
        switch (BattleCanvas.stageNumber) {
            case 7: {
                if ((triggered = tryChainSkill(4, 5))) {
                    break;
                }
                triggered = tryChainSkill(2, 6);
                break;
            }
            case 12: {
                triggered = tryChainSkill(16, 20);
                break;
            }
            default:
                break;
        }
        return triggered;
    }

    private boolean tryChainSkill(int unitType, int skillId) {
        if (unitKind != 0) {
            return false;
        }
        if (BattleCanvas.eventTexts[skillId] < 0) {
            return false;
        }
        // Skill ids in these helpers are 1-based, while unitType is 0-based, hence the - 1. A
        // negative eventTexts entry disables the skill.
        if (this.unitType == unitType - 1) {
            BattleCanvas.playEvent(5, skillId);
            return true;
        }
        return false;
    }

    /**
     * Fires when this commander is one of the pair and a commander of the other type is among the
     * pending targets. Example for stage 3: unitType 42 hitting a unitType 1 commander matches,
     * and so does the reverse.
     */
    private boolean tryAdjacentSkill(int unitTypeA, int unitTypeB, int skillId) {
        if (unitKind != 0) {
            return false;
        }
        if (unitType != unitTypeA - 1 && unitType != unitTypeB - 1) {
            return false;
        }
        if (BattleCanvas.eventTexts[skillId] < 0) {
            return false;
        }
        // Ground ids of 200 and up are skipped, and so are soldier targets.
        for (int k = 0; k < GameUtil.canvas.pending.size(); k++) {
            int pendingId = ((Integer) GameUtil.canvas.pending.elementAt(k))
                    .intValue();
            if (pendingId < 200) {
                MapUnit unit = GameUtil.canvas.world.units[pendingId];
                if (unit.unitKind == 0) {
                    boolean match = false;
                    if (unitType == unitTypeA - 1
                            && unit.unitType == unitTypeB - 1) {
                        match = true;
                    } else if (unitType == unitTypeB - 1
                            && unit.unitType == unitTypeA - 1) {
                        match = true;
                    }
                    if (match) {
                        BattleCanvas.playEvent(3, skillId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches by formation rather than type. One side must be in formation 6 and the other in
     * formation unitTypeB, in either order, with the other side among the pending targets. Stage
     * 12 tries formations 1 to 5 in turn.
     */
    private boolean tryPairSkill(int unitTypeA, int unitTypeB, int skillId) {
        if (unitKind != 0) {
            return false;
        }
        if (groupIndex != 6 && groupIndex != unitTypeB) {
            return false;
        }
        if (BattleCanvas.eventTexts[skillId] < 0) {
            return false;
        }
        for (int k = 0; k < GameUtil.canvas.pending.size(); k++) {
            int pendingId = ((Integer) GameUtil.canvas.pending.elementAt(k))
                    .intValue();
            if (pendingId < 200) {
                MapUnit unit = GameUtil.canvas.world.units[pendingId];
                if (unit.unitKind == 0) {
                    boolean match = false;
                    if (groupIndex == 6 && unit.groupIndex == unitTypeB) {
                        match = true;
                    } else if (groupIndex == unitTypeB
                            && unit.groupIndex == 6) {
                        match = true;
                    }
                    if (match) {
                        BattleCanvas.playEvent(3, skillId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs no partner, only the acting commander's type and an enabled skill.
     */
    private boolean trySoloSkill(int unitType, int skillId) {
        if (unitKind != 0) {
            return false;
        }
        if (this.unitType != unitType - 1) {
            return false;
        }
        if (BattleCanvas.eventTexts[skillId] < 0) {
            return false;
        }
        BattleCanvas.playEvent(3, skillId);
        return true;
    }

    /**
     * Appends without a duplicate check, so an id added twice is hit twice by playAttackEffect.
     */
    private static void addHitTarget(int unitId) {
        GameUtil.canvas.pending.addElement(new Integer(unitId));
    }

    /**
     * 收集本次攻击的受击目标；地面格用 200 + row * mapWidth + col 表示
     */
    private void collectTargets(int attackType, int skillSlot, int targetY, int targetX) {
        BattleCanvas.log(new StringBuffer().append("atkType=").append(attackType)
                .toString());
        // Plain attack. pending is replaced only when a unit stands on the cell, and it stays
        // empty unless that unit is an enemy.
        if (attackType == 0) {
            MapUnit unit = BattleMap.findUnitAt(targetX, targetY, 2);
            if (unit != null) {
                GameUtil.canvas.pending = new Vector();
                if (isValidTarget(unit, 2)) {
                    addHitTarget(unit.unitId);
                }
            }
        } else if (attackType == 1) {
            // magicTable holds 9 entries per magic part, 1-based. Entry 2 is the target type, and
            // entries 4 to 6 are copied to attackParams.
            int partBase = (skillSlot - 1) * 9;
            // Target type as isValidTarget reads it: 1 enemy commanders, 2 any enemy, 3 self, 4
            // same side. 0 is handled by the obtype == 0 checks as any unit or empty ground.
            int obtype = GameUtil.canvas.magicTable[partBase + 2];
            BattleCanvas.log(new StringBuffer().append("obtype=").append(obtype)
                    .toString());
            GameUtil.canvas.attackParams[0] = GameUtil.canvas.magicTable[partBase + 4];
            GameUtil.canvas.attackParams[1] = GameUtil.canvas.magicTable[partBase + 5];
            GameUtil.canvas.attackParams[2] = GameUtil.canvas.magicTable[partBase + 6];
            GameUtil.canvas.pending = new Vector();
            // An area attack reads attackGrid, so computeAttackArea must run first. Target type 0
            // also hits cells with no unit, as ground ids 200 + row * mapWidth + col. Example:
            // with 15 columns, row 2 col 3 becomes 233.
            if (GameUtil.canvas.skillArgs[2] > 1) {
                for (int row = 0; row < BattleMap.mapHeight; row++) {
                    for (int col = 0; col < BattleMap.mapWidth; col++) {
                        if (GameUtil.canvas.attackGrid[row][col] <= 0) {
                            continue;
                        }
                        MapUnit npc = BattleMap.findUnitAt(col, row, 2);
                        if (npc != null) {
                            // obtype 0 accepts any unit, friend or foe, because isValidTarget
                            // returns false for type 0.
                            if (isValidTarget(npc, obtype) || obtype == 0) {
                                BattleCanvas.log(new StringBuffer().append("npc")
                                        .append(npc.unitId)
                                        .append("遭到攻击").toString());
                                addHitTarget(npc.unitId);
                            }
                        } else if (obtype == 0) {
                            BattleCanvas.log(new StringBuffer().append("地面")
                                    .append(row).append("X").append(col)
                                    .append("遭到攻击").toString());
                            addHitTarget(200 + row * BattleMap.mapWidth + col);
                        }
                    }
                }
            } else {
                // Single-cell parts start from the unit on the picked cell. An empty cell adds a
                // ground id only for obtype 0.
                MapUnit firstTarget = BattleMap.findUnitAt(targetX, targetY, 2);
                if (firstTarget != null) {
                    // Part 12 needs a valid first target and a unit on the same side as that
                    // target next to it. Only then is the first target pending; otherwise pending
                    // stays empty.
                    if (GameUtil.canvas.attackPartId == 12) {
                        if (firstTarget != null
                                && isValidTarget(firstTarget, obtype)) {
                            // Neighbours are tried down, right, up and left, one cell away, or two
                            // when the first target isSpecialUnit.
                            for (int offset = 0; offset < 4; offset++) {
                                MapUnit secondTarget = null;
                                if (!firstTarget.isSpecialUnit()) {
                                    secondTarget = BattleMap.findUnitAt(
                                            targetX + dxOrtho[offset],
                                            targetY + dyOrtho[offset], 2);
                                } else {
                                    secondTarget = BattleMap.findUnitAt(
                                            targetX + dxOrtho2[offset],
                                            targetY + dyOrtho2[offset], 2);
                                }
                                if (secondTarget != null
                                        && firstTarget.isValidTarget(
                                                secondTarget, 4)) {
                                    // The chosen neighbour is kept in the first target's linkedId,
                                    // and the search stops at the first match.
                                    GameUtil.canvas.world.units[firstTarget.unitId]
                                            .linkedId = secondTarget.unitId;
                                    addHitTarget(firstTarget.unitId);
                                    return;
                                }
                            }
                        }
                    } else if (isValidTarget(firstTarget, obtype) || obtype == 0) {
                        // Parts 9 and 4 hit the target's whole formation, reading member ids from
                        // slots 0 to 4 and skipping empty ones.
                        if (GameUtil.canvas.attackPartId == 9
                                || GameUtil.canvas.attackPartId == 4) {
                            for (int row = 0; row < 5; row++) {
                                int unitIdx = GameUtil.canvas.formationSlots[firstTarget.groupIndex][row] - 1;
                                if (unitIdx >= 0) {
                                    addHitTarget(unitIdx);
                                }
                            }
                        } else if (GameUtil.canvas.attackPartId == 2) {
                            // --- 十字攻击：下 ---
                            for (int row = firstTarget.mapRow; row < BattleMap.mapHeight; row++) {
                                BattleCanvas.log(new StringBuffer().append("row=").append(row)
                                        .append(";col=").append(firstTarget.mapCol)
                                        .toString());
                                // Each arm stops at the first cell without a valid enemy, and only
                                // units standing on layer 3 tile 8 are added. The down arm starts
                                // on the target's own row, so the target itself is added only on
                                // such a tile. Example: target at row 4 and enemies at rows 5 and
                                // 7 with row 6 empty; the down arm checks rows 4 and 5, then stops
                                // at 6.
                                MapUnit crossTarget = BattleMap.findUnitAt(
                                        firstTarget.mapCol, row, 2);
                                if (crossTarget != null
                                        && isValidTarget(crossTarget, 2)) {
                                    if (BattleMap.getCell(firstTarget.mapCol, row, 3) == 8) {
                                        addHitTarget(crossTarget.unitId);
                                    }
                                } else {
                                    break;
                                }
                            }
                            // --- 十字攻击：上 ---
                            for (int row2 = firstTarget.mapRow - 1; row2 >= 0;
                                 row2--) {
                                BattleCanvas.log(new StringBuffer().append("row=").append(row2)
                                        .append(";col=").append(firstTarget.mapCol)
                                        .toString());
                                MapUnit crossTarget = BattleMap.findUnitAt(
                                        firstTarget.mapCol, row2, 2);
                                if (crossTarget == null
                                        || !isValidTarget(crossTarget, 2)) {
                                    break;
                                }
                                if (BattleMap.getCell(firstTarget.mapCol, row2, 3) == 8) {
                                    addHitTarget(crossTarget.unitId);
                                }
                            }
                            // --- 十字攻击：右 ---
                            for (int col2 = firstTarget.mapCol + 1; col2 < BattleMap.mapWidth;
                                 col2++) {
                                BattleCanvas.log(new StringBuffer().append("col=").append(col2)
                                        .append(";row=").append(firstTarget.mapRow)
                                        .toString());
                                MapUnit crossTarget = BattleMap.findUnitAt(col2,
                                        firstTarget.mapRow, 2);
                                if (crossTarget == null
                                        || !isValidTarget(crossTarget, 2)) {
                                    break;
                                }
                                if (BattleMap.getCell(col2, firstTarget.mapRow, 3) == 8) {
                                    addHitTarget(crossTarget.unitId);
                                }
                            }
                            // --- 十字攻击：左 ---
                            for (int col3 = firstTarget.mapCol - 1; col3 >= 0;
                                 col3--) {
                                BattleCanvas.log(new StringBuffer().append("col=").append(col3)
                                        .append(";row=").append(firstTarget.mapRow)
                                        .toString());
                                MapUnit crossTarget = BattleMap.findUnitAt(col3,
                                        firstTarget.mapRow, 2);
                                if (crossTarget == null
                                        || !isValidTarget(crossTarget, 2)) {
                                    break;
                                }
                                if (BattleMap.getCell(col3, firstTarget.mapRow, 3) == 8) {
                                    addHitTarget(crossTarget.unitId);
                                }
                            }
                        } else {
                            addHitTarget(firstTarget.unitId);
                        }
                    }
                } else if (obtype == 0) {
                    // Example: targetY 1 and targetX 4 on a 15-column map give ground id 200 + 15
                    // + 4 = 219.
                    addHitTarget(200 + targetY * BattleMap.mapWidth + targetX);
                }
            }
        } else {
            // 物品效果
            MapUnit unit = BattleMap.findUnitAt(targetX, targetY, 2);
            // itemTable holds 7 entries per item with a 0-based slot, unlike the 1-based magic
            // parts. Entry 2 is the target type, and entries 3, 4 and 6 are the attack params.
            int itemBase = skillSlot * 7;
            int obtype = GameUtil.canvas.itemTable[itemBase + 2];
            // An invalid target leaves pending and attackParams as they were.
            if (unit != null && isValidTarget(unit, obtype)) {
                GameUtil.canvas.pending = new Vector();
                GameUtil.canvas.attackParams[0] = GameUtil.canvas.itemTable[itemBase + 3];
                GameUtil.canvas.attackParams[1] = GameUtil.canvas.itemTable[itemBase + 4];
                GameUtil.canvas.attackParams[2] = GameUtil.canvas.itemTable[itemBase + 6];
                addHitTarget(unit.unitId);
            }
        }
    }

    /**
     * Sides are team 1 against every other team, so teams 0 and 2 count as allies. Type 1 needs an
     * enemy commander, 2 any enemy, 3 this same unit, and 4 any unit on the same side; other
     * types, 0 included, return false.
     */
    final boolean isValidTarget(MapUnit target, int type) {
        BattleCanvas.log(new StringBuffer().append("atkObjectType=").append(type)
                .toString());
        switch (type) {
            case 1: {
                if (target.unitKind != 0) {
                    break;
                }
                if (team == 1
                        && target.team != 1) {
                    return true;
                }
                if (team != 1
                        && target.team == 1) {
                    return true;
                }
                break;
            }
            case 2: {
                if (team == 1
                        && target.team != 1) {
                    return true;
                }
                if (team != 1
                        && target.team == 1) {
                    return true;
                }
                break;
            }
            case 3: {
                if (unitId == target.unitId) {
                    return true;
                }
                break;
            }
            case 4: {
                if (team == 1
                        && target.team == 1) {
                    return true;
                }
                if (team != 1
                        && target.team != 1) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * 处理完整的移动流程：计算路径、扣除行动力、生成路径标记并切换动画
     */
    public final void finishMove() {
        lastMoveCost = 0;
        if (team != 0) {
            // The AI gets its path from findPath. Team 0 uses whatever pathSteps and pathLength
            // already hold, such as the cells moveOnMap appended while the cursor moved.
            pathSteps = GameUtil.canvas.world.findPath(mapCol, mapRow,
                    selectedCol, selectedRow);
            if (selectedRow != -1 && pathSteps != null && pathSteps.length > 0) {
                // The AI may aim at a cell outside reachMap. The path is then cut back to its last
                // cell that is both reachable and free of units.
                if (reachMap[selectedRow][selectedCol] <= 0) {
                    // 目标格不可达时，截断到最后一个可停留的格子
                    for (int idx = pathSteps.length - 1; idx >= 0; idx--) {
                        int nx = BattleMap.highByte(pathSteps[idx]);
                        int ny = BattleMap.lowByte(pathSteps[idx]);
                        if (reachMap[ny][nx] > 0
                                && BattleMap.findUnitAt(nx, ny, 2) == null) {
                            int j = 0;
                            short[] tmp = pathSteps;
                            pathSteps = new short[idx + 1];
                            for (int i2 = 0; i2 <= idx; i2++) {
                                pathSteps[j] = tmp[i2];
                                j++;
                            }
                            break;
                        }
                        // If the scan reaches the first path cell, the path shrinks to that cell
                        // alone, packed again as column << 8 | row.
                        if (idx == 0) {
                            pathSteps = new short[1];
                            pathSteps[0] = 0;
                            pathSteps[0] |= nx << 8 & 0xFF00;
                            pathSteps[0] |= ny & 0xFF;
                            break;
                        }
                    }
                }
                // The walk's end becomes the selection, and the cursor moves there.
                pathLength = pathSteps.length;
                selectedRow = BattleMap.lowByte(pathSteps[pathSteps.length - 1]);
                selectedCol = BattleMap.highByte(pathSteps[pathSteps.length - 1]);
                BattleMap.placeUnit(GameUtil.canvas.cursor, selectedCol, selectedRow);
            }
        }
        if (pathSteps != null) {
            int total = 0;
            int mcost;
            if (pathSteps.length == 1) {
                mcost = 0;
            } else {
                // The start cell is free, and each later step adds its entry cost. A one-cell path
                // therefore costs 0. lastMoveCost holds the move cost, and energy is clamped at 0.
                for (int i = 1; i < pathLength; i++) {
                    int col = BattleMap.highByte(pathSteps[i]);
                    total += getMoveCost(BattleMap.lowByte(pathSteps[i]), col);
                }
                mcost = total;
            }
            // Example: a three-cell path entering cells of cost 1 and 2 charges 3, so energy 30
            // drops to 27.
            lastMoveCost = mcost;
            energy -= lastMoveCost;
            if (energy < 0) {
                energy = 0;
            }
            // In actionMode 0 the range markers are replaced by one marker per path cell.
            if (GameUtil.canvas.actionMode == 0) {
                GameUtil.canvas.moveMarkers = null;
                GameUtil.canvas.moveMarkers = new AnimatedObject[pathLength];
                for (int i = 0; i < pathLength; i++) {
                    GameUtil.canvas.moveMarkers[i] = new AnimatedObject(5, 0);
                    GameUtil.canvas.moveMarkers[i].setSequence(0);
                    GameUtil.canvas.moveMarkers[i].anchorX = BattleMap.highByte(pathSteps[i]) * BattleMap.tileWidth;
                    GameUtil.canvas.moveMarkers[i].anchorY = BattleMap.lowByte(pathSteps[i]) * BattleMap.tileHeight;
                }
            }
        }
        moveTimer = 0;
        // A one-cell path keeps the unit in place, marking its cell occupied again and going idle.
        // A longer path frees the start cell and enters walking state 2 for updateMoveStep.
        if (pathLength == 1) {
            BattleMap.setCell(mapCol, mapRow, frameBase + 5, unitId + 1);
            setStateAndDirection(0, direction);
        } else {
            BattleMap.resetCell(mapCol, mapRow, frameBase);
            setStateAndDirection(2, direction);
        }
        // Dropping reachMap stops the same range from being used for another pick until it is
        // rebuilt.
        reachMap = null;
    }

    /**
     * 进入某格的移动消耗
     * @param row 地图行
     * @param col 地图列
     */
    public final int getMoveCost(int row, int col) {
        // Type 0 cost: enemy units block with 100, allies do not.
        return getTileCost(row, col, 0);
    }

    /**
     * Terrain bonus of the unit's current cell. applyHit uses the caster's value to scale a magic
     * target's defence divisor by terrain + 100.
     */
    public final int getTerrainBonus() {
        int tile = BattleMap.getCell(mapCol, mapRow, 3);
        // terrainBonuses is indexed by tile - 1. On tile 8, armorFlag 1 on the commander (or on a
        // soldier's leader) fixes the cost at 10.
        int addCost = BattleCanvas.terrainBonuses[tile - 1];
        if (tile == 8) {
            if (unitKind == 0) {
                if (armorFlag == 1) {
                    addCost = 10;
                }
            } else {
                MapUnit npc;
                if (unitKind == 1
                        && (npc = BattleMap.getUnitById(GameUtil.canvas.formationSlots[groupIndex][0])) != null
                        && npc.armorFlag == 1) {
                    addCost = 10;
                }
            }
        }
        BattleCanvas.log(new StringBuffer().append("blockAdd=").append(addCost)
                .toString());
        return addCost;
    }

    /**
     * Gives every member of this unit's formation, leader included, the same targetIndex. targetId
     * should be in the 1-based form targetIndex uses.
     */
    public final void assignTargetIndex(int targetId) {
        for (int i = 0; i < 5; i++) {
            int idx = GameUtil.canvas.formationSlots[groupIndex][i];
            if (idx > 0) {
                GameUtil.canvas.world.units[idx - 1].targetIndex = targetId;
            }
        }
    }

    /**
     * originPoints is a flat list of column, row pairs, and the unit is on an origin when its cell
     * equals any pair.
     */
    public final boolean isOnOrigin() {
        for (int i = 0; i < BattleAi.originPoints.length; i += 2) {
            if (mapCol == BattleAi.originPoints[i] && mapRow == BattleAi.originPoints[i + 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A random pair index is doubled to reach its column, and the row follows it; a list of 6
     * values holds 3 pairs.
     */
    public final void computeOrigin() {
        int len = BattleAi.originPoints.length;
        BattleCanvas.log(new StringBuffer().append("len=").append(len)
                .toString());
        int index = GameUtil.nextRandom(len >> 1);
        originCol = BattleAi.originPoints[index << 1];
        originRow = BattleAi.originPoints[(index << 1) + 1];
        BattleCanvas.log(new StringBuffer().append("orgaimx=")
                .append(originCol).append(";orgaimy=").append(originRow)
                .toString());
    }

    /**
     * 与目标单位相互面对
     */
    public final void faceEachOther(int targetIndex) {
        // Turns both units to face each other, with a row difference taking priority over a column
        // difference. Ground ids are ignored, and units on the same cell keep their facing.
        // Example: attacker at row 5 and target at row 3 gives the attacker up (1) and the target
        // down (2).
        if (targetIndex >= 200) {
            return;
        }
        MapUnit target = GameUtil.canvas.world.units[targetIndex];
        if (mapRow > target.mapRow) {
            setDirectionIfChanged(1);
            GameUtil.canvas.world.units[targetIndex].setDirectionIfChanged(2);
        } else if (mapRow < target.mapRow) {
            setDirectionIfChanged(2);
            GameUtil.canvas.world.units[targetIndex].setDirectionIfChanged(1);
        } else if (mapCol < target.mapCol) {
            setDirectionIfChanged(4);
            GameUtil.canvas.world.units[targetIndex].setDirectionIfChanged(3);
        } else if (mapCol > target.mapCol) {
            setDirectionIfChanged(3);
            GameUtil.canvas.world.units[targetIndex].setDirectionIfChanged(4);
        }
    }

    /**
     * True for a soldier of unitType 83 or for a commander whose troopKind is 2, through the + 1
     * == 3 test. Special units give hurtState 1 in plain and ranged hits, have their effect placed
     * on the target, and make part 12 search neighbours two cells away.
     */
    final boolean isSpecialUnit() {
        if (unitKind == 1) {
            if (unitType == 83) {
                return true;
            }
        } else if (unitKind == 0 && ((CombatUnit) this).troopKind + 1 == 3) {
            return true;
        }
        return false;
    }

    /**
     * Starts one attack on targetIndex. hurtTimer 0 lets playAttackEffect apply hits once. For a
     * unit target it picks the target's reaction (hurtState) by attack kind, then starts the
     * attacker's attack state.
     */
    public final void startAttackOn(int targetIndex) {
        hurtTimer = 0;
        if (targetIndex < 200) {
            // For a unit target, old effect sprites are dropped and the target's current state is
            // saved so the hurt update can return it there.
            effectSprite = null;
            GameUtil.canvas.world.units[targetIndex].effectSprite = null;
            GameUtil.canvas.world.units[targetIndex].stateAfterAttack
                    = GameUtil.canvas.world.units[targetIndex].state;
            BattleCanvas.log(new StringBuffer()
                    .append("i_orgState=")
                    .append(GameUtil.canvas.world.units[targetIndex].stateAfterAttack)
                    .toString());
            // Both loop counts restart, because playAttackEffect waits for loopCount 2.
            GameUtil.canvas.world.units[targetIndex].loopCount = 0;
            loopCount = 0;
            // Plain hit. The target reacts with 2 when waiting in state 9 or 16, 1 when either
            // side is special, 0 when its energy is not -1, and 1 otherwise. attackParams[0] is
            // zeroed so later paint checks treat the hit as damage.
            if (GameUtil.canvas.attackType == 0) {
                GameUtil.canvas.attackParams[0] = 0;
                if (GameUtil.canvas.world.units[targetIndex].stateAfterAttack == 9
                        || GameUtil.canvas.world.units[targetIndex].stateAfterAttack == 16) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 2;
                } else if (isSpecialUnit()
                        || GameUtil.canvas.world.units[targetIndex].isSpecialUnit()) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                } else if (GameUtil.canvas.world.units[targetIndex].energy != -1) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 0;
                } else {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                }
            } else if (GameUtil.canvas.attackType == 1) {
                // Ranged parts use the plain-hit reaction rules. Part 6 also saves the attacker's
                // position as its anchor and jumps it onto the target, and endAttack moves it
                // back. Other magic gives 4 for part 12, 3 for part 11 and 1 for the rest.
                if (isRangedType(GameUtil.canvas.attackPartId)) {
                    if (GameUtil.canvas.attackPartId == 6) {
                        anchorX = posX;
                        anchorY = posY;
                        posX = GameUtil.canvas.world.units[targetIndex].posX;
                        posY = GameUtil.canvas.world.units[targetIndex].posY;
                    }
                    if (GameUtil.canvas.world.units[targetIndex].stateAfterAttack == 9
                            || GameUtil.canvas.world.units[targetIndex].stateAfterAttack == 16) {
                        GameUtil.canvas.world.units[targetIndex].hurtState = 2;
                    } else if (isSpecialUnit()
                            || GameUtil.canvas.world.units[targetIndex].isSpecialUnit()) {
                        GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                    } else if (GameUtil.canvas.world.units[targetIndex].energy != -1) {
                        GameUtil.canvas.world.units[targetIndex].hurtState = 0;
                    } else {
                        GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                    }
                } else if (GameUtil.canvas.attackPartId == 12) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 4;
                } else if (GameUtil.canvas.attackPartId != 11) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                } else {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 3;
                }
            } else if (GameUtil.canvas.attackType == 2) {
                // Items: paint 0 gives 1, and any other paint gives 3.
                if (GameUtil.canvas.attackParams[0] == 0) {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 1;
                } else {
                    GameUtil.canvas.world.units[targetIndex].hurtState = 3;
                }
            }
            BattleCanvas.log(new StringBuffer()
                    .append("GE.mc.myMap.GameItem[id].i_defanceOrHurt=")
                    .append(GameUtil.canvas.world.units[targetIndex].hurtState)
                    .toString());
            // hurtState 0 starts state 3 on the target now. hurtState 2 saves its position as the
            // anchor, zeroes tickCount and starts state 13, whose push-back drawState ends after 4
            // ticks.
            if (GameUtil.canvas.world.units[targetIndex].hurtState == 0) {
                GameUtil.canvas.world.units[targetIndex].setStateAndDirection(
                        3,
                        GameUtil.canvas.world.units[targetIndex].direction);
            } else if (GameUtil.canvas.world.units[targetIndex]
                    .hurtState == 2) {
                GameUtil.tickCount = 0L;
                GameUtil.canvas.world.units[targetIndex].anchorX
                        = GameUtil.canvas.world.units[targetIndex].posX;
                GameUtil.canvas.world.units[targetIndex].anchorY
                        = GameUtil.canvas.world.units[targetIndex].posY;
                GameUtil.canvas.world.units[targetIndex].setStateAndDirection(
                        13,
                        GameUtil.canvas.world.units[targetIndex].direction);
            }
            // A commander's attack with part 8 arms one follow-up (followUp 1) that
            // checkHurtFinished uses. followUp must still be 0 for this.
            if (unitKind == 0
                    && GameUtil.canvas.followUp == 0) {
                if (GameUtil.canvas.attackPartId == 8) {
                    GameUtil.canvas.followUp = 1;
                } else {
                    int r = GameUtil.nextRandom(100);
                    if (r < 0) {
                        GameUtil.canvas.followUp = 1;
                    }
                }
            }
        }
        // The attacker plays state 4 for plain and ranged attacks, and state 8 for other magic and
        // items. playAttackEffect waits on those states.
        if (GameUtil.canvas.attackType == 0
                || GameUtil.canvas.attackType == 1
                && isRangedType(GameUtil.canvas.attackPartId)) {
            setStateAndDirection(4, direction);
        } else {
            setStateAndDirection(8, direction);
        }
    }

    /**
     * Parts 6 and 8 count as ranged and follow the plain attack's state 4 timeline instead of the
     * cast state 8.
     */
    private static boolean isRangedType(int attackPartId) {
        if (attackPartId != 6
                && attackPartId != 8) {
            return false;
        }
        return true;
    }

    /**
     * Called every frame of an attack with the current attackType. The first block creates the
     * attack's effect sprite once, while the attacker is in state 4 with effectPending set. The
     * second waits for the attack animation to end, applies every pending hit once and closes the
     * attack through endAttack.
     */
    public final void playAttackEffect(int attackType) {
        if (((attackType == 0
                || attackType == 1
                && isRangedType(GameUtil.canvas.attackPartId))
                && state == 4
                && effectPending)) {
            // Plain hits and part 8 place effect (8, 15) half a tile in front of a non-special
            // attacker, 15 px above its position. A special attacker gets no sprite here; one is
            // placed on its target later.
            if (effectSprite == null) {
                if (attackType == 0
                        || attackType == 1
                        && GameUtil.canvas.attackPartId
                                == 8) {
                    if (!isSpecialUnit()) {
                        effectSprite = new AnimatedObject(8, 15);
                        int x = posX;
                        int y = posY - 15;
                        switch (direction) {
                            case 1: {
                                y -= BattleMap.tileHeight >> 1;
                                break;
                            }
                            case 2: {
                                y += BattleMap.tileHeight >> 1;
                                break;
                            }
                            case 3: {
                                x -= BattleMap.tileWidth >> 1;
                                break;
                            }
                            case 4: {
                                x += BattleMap.tileWidth >> 1;
                                break;
                            }
                            default:
                                break;
                        }
                        effectSprite.setPosition(x, y);
                    }
                } else {
                    if (attackType == 1
                            && GameUtil.canvas.attackPartId
                                    == 6) {
                        // Part 6 creates an effect at each pending target's position in turn, and
                        // the field keeps the last one created.
                        for (int k = 0; k < GameUtil.canvas.pending.size(); k++) {
                            int id = ((Integer) GameUtil.canvas.pending
                                    .elementAt(k)).intValue();
                            effectSprite = new AnimatedObject(8, 6);
                            effectSprite.setPosition(
                                    GameUtil.canvas.world.units[id].posX,
                                    GameUtil.canvas.world.units[id].posY);
                        }
                        // With paint 0 the camera recentres on the active unit.
                        if (GameUtil.canvas.attackParams[0] == 0) {
                            GameUtil.canvas.centerOnActiveUnit();
                        }
                    }
                }
                effectPending = false;
            }
            // The sprite is dropped once the attack sequence has looped twice, which lets the hits
            // below run.
            if (loopCount == 2) {
                effectSprite = null;
            }
        }
        // Hits land when the state 4 attack has looped twice, or when a non-ranged magic or item
        // cast in state 8 has finished.
        if (((attackType == 0
                || attackType == 1
                && isRangedType(GameUtil.canvas.attackPartId))
                && state == 4
                && loopCount == 2)
                || ((attackType == 1
                && !isRangedType(GameUtil.canvas.attackPartId)
                || attackType == 2)
                && state == 8
                && finished)) {
            // A finished cast first gets effect (8, 16) above the caster. The hits below run only
            // once effectSprite is null.
            if (((attackType == 1
                    && !isRangedType(GameUtil.canvas.attackPartId)
                    || attackType == 2)
                    && state == 8
                    && finished
                    && effectPending)) {
                if (effectSprite == null) {
                    effectSprite = new AnimatedObject(8, 16);
                    effectSprite.setPosition(posX, posY - 15);
                    effectPending = false;
                }
            } else if (((attackType == 0
                    || attackType == 1
                    && GameUtil.canvas.attackPartId
                            == 8)
                    && isSpecialUnit())) {
                // A special attacker's plain or part 8 effect goes on the first pending target
                // instead, so pending must hold at least one id here.
                int id = ((Integer) GameUtil.canvas.pending.elementAt(0)).intValue();
                if (GameUtil.canvas.world.units[id].effectSprite == null) {
                    GameUtil.canvas.world.units[id].effectSprite = new AnimatedObject(8, 15);
                    GameUtil.canvas.world.units[id].effectSprite.setPosition(
                            GameUtil.canvas.world.units[id].posX,
                            GameUtil.canvas.world.units[id].posY - 15);
                    effectPending = false;
                }
            }
            BattleCanvas.log(new StringBuffer().append("i_high=")
                    .append(hurtTimer).toString());
            // hurtTimer moves from 0 to 1 here, so hits are applied only once per attack even
            // though this runs every frame. hitsApplied lets checkHurtFinished start polling.
            if (effectSprite == null && hurtTimer == 0) {
                hurtTimer = 1;
                BattleCanvas.hitsApplied = true;
                damageValue = 0;
                setStateAndDirection(11, direction);
                // Part 7 spawns one magic effect on the attacker. Other non-ranged magic and all
                // items spawn one on each pending id instead.
                if (GameUtil.canvas.attackType == 1
                        && GameUtil.canvas.attackPartId == 7) {
                    GameUtil.canvas.spawnMagicEffect(unitId,
                            GameUtil.canvas.attackParams[0],
                            GameUtil.canvas.attackParams[1],
                            GameUtil.canvas.attackParams[2]);
                }
                for (int k = 0; k < GameUtil.canvas.pending.size(); k++) {
                    int id = ((Integer) GameUtil.canvas.pending.elementAt(k))
                            .intValue();
                    if (GameUtil.canvas.attackType != 0
                            && (GameUtil.canvas.attackType != 1
                                    || !isRangedType(GameUtil.canvas.attackPartId))
                            && GameUtil.canvas.attackPartId != 7) {
                        GameUtil.canvas.spawnMagicEffect(id,
                                GameUtil.canvas.attackParams[0],
                                GameUtil.canvas.attackParams[1],
                                GameUtil.canvas.attackParams[2]);
                    }
                    // Each pending entry is resolved in list order, and endAttack runs once after
                    // all of them.
                    applyHit(id, attackType);
                }
                endAttack();
            }
        }
    }

    /**
     * Resolves one pending id; ground ids are ignored. Damage goes into the target's damageValue
     * and then to BattleCanvas.applyEffect with the attack paint and parameters. The target's
     * reaction state is set afterwards, and its hurt display starts, or for paint 13 a linked
     * attack.
     */
    private void applyHit(int target, int attackType) {
        if (target >= 200) {
            return;
        }
        GameUtil.canvas.world.units[target].damageValue = 0;
        BattleCanvas.log(new StringBuffer().append("id1=").append(target)
                .toString());
        // The target is forced into hurt state 12 unless it is already in state 7 or its reaction
        // is push-back (2) or part 12's 4.
        if (GameUtil.canvas.world.units[target].state != 7
                && GameUtil.canvas.world.units[target].hurtState != 4
                && GameUtil.canvas.world.units[target].hurtState != 2) {
            GameUtil.canvas.world.units[target].setStateAndDirection(
                    12,
                    GameUtil.canvas.world.units[target].direction);
        }
        // Plain hits: commanders and soldiers compute damage through their own computeDamage, and
        // applyEffect receives it with paint 0.
        if (attackType == 0) {
            if (unitKind == 0) {
                ((CombatUnit) this).computeDamage(target, 0);
            } else {
                ((TroopSprite) this).computeDamage(target);
            }
            BattleCanvas.applyEffect(GameUtil.canvas.world.units[target], 0,
                    GameUtil.canvas.world.units[target].damageValue, 0);
        } else if (attackType == 1) {
            // Non-ranged magic computes damage here only for paint 0 or 10. Other paints keep the
            // attackParams read from magicTable.
            if (!isRangedType(GameUtil.canvas.attackPartId)) {
                if (GameUtil.canvas.attackParams[0] == 0
                        || GameUtil.canvas.attackParams[0] == 10) {
                    // 法术伤害计算
                    CombatUnit caster = (CombatUnit) this;
                    BattleCanvas.log("magicHurtMathLogic");
                    caster.damageValue = 0;
                    GameUtil.canvas.world.units[target].damageValue = 0;
                    // skipDefeatSpeech is cleared here and restored only on stage 7. finishHurt
                    // and updateState read it to send a dying commander to state 15 instead of 6.
                    BattleCanvas.skipDefeatSpeech = false;
                    boolean special = false;
                    // On stage 7, checkSpecialHit is tried with the two unit types in both orders,
                    // and an accepted hit skips the normal formula.
                    if (BattleCanvas.stageNumber == 7) {
                        if (!(special = caster.checkSpecialHit(0, target, 14, 2))) {
                            special = caster.checkSpecialHit(1, target, 2, 14);
                        }
                        BattleCanvas.skipDefeatSpeech = true;
                    }
                    if (!special) {
                        int targetDefense;
                        int defenseScale;
                        // A soldier defends with a fixed 60 scaled by strengthPercent, which
                        // loadStats sets to 100 in a group and 75 alone. A commander uses
                        // tacticPower at scale 100. The caster's terrain bonus scales the defence
                        // divisor by terrain + 100.
                        if (GameUtil.canvas.world.units[target].unitKind == 1) {
                            targetDefense = 60;
                            defenseScale = GameUtil.canvas.world.units[target].strengthPercent;
                        } else {
                            targetDefense = ((CombatUnit) GameUtil.canvas.world.units[target]).tacticPower;
                            defenseScale = 100;
                        }
                        int percent = CombatUnit.percentTable[0];
                        int terrain = caster.getTerrainBonus();
                        // 120 times the caster's tacticPower, times 100 and scaled by percent, is
                        // divided by the target's defence plus 100, times defenseScale and scaled
                        // by the caster's terrain + 100. The quotient is then scaled by 80, each
                        // scaling done with GameUtil.percentOf.
                        GameUtil.canvas.world.units[target].damageValue = GameUtil.percentOf(
                                GameUtil.percentOf(120 * caster.tacticPower * 100, percent)
                                        / GameUtil.percentOf((targetDefense + 100) * defenseScale, terrain + 100),
                                80);
                    }
                    GameUtil.canvas.attackParams[1]
                            = GameUtil.canvas.world.units[target].damageValue;
                }
            } else {
                ((CombatUnit) this).computeDamage(target, 1);
                GameUtil.canvas.attackParams[1]
                        = GameUtil.canvas.world.units[target].damageValue;
            }
            BattleCanvas.applyEffect(
                    GameUtil.canvas.world.units[target],
                    GameUtil.canvas.attackParams[0],
                    GameUtil.canvas.attackParams[1],
                    GameUtil.canvas.attackParams[2]);
        } else {
            BattleCanvas.applyEffect(
                    GameUtil.canvas.world.units[target],
                    GameUtil.canvas.attackParams[0],
                    GameUtil.canvas.attackParams[1],
                    GameUtil.canvas.attackParams[2]);
        }
        // Reaction after the hit: hurtState 1 bounces in state 10, and hurtState 3 with paint 1
        // enters state 7.
        if (GameUtil.canvas.world.units[target].hurtState == 1) {
            GameUtil.canvas.world.units[target].setStateAndDirection(
                    10,
                    GameUtil.canvas.world.units[target].direction);
        } else if (GameUtil.canvas.world.units[target]
                .hurtState == 3
                && GameUtil.canvas.attackParams[0] == 1) {
            GameUtil.canvas.world.units[target].setStateAndDirection(
                    7,
                    GameUtil.canvas.world.units[target].direction);
        }
        // Damage paints 0 and 10 start the bounce and number display (beginAnim 0). Any other
        // paint except 13 only starts the timer.
        if (GameUtil.canvas.attackParams[0] == 0
                || GameUtil.canvas.attackParams[0] == 10) {
            GameUtil.canvas.world.units[target].beginAnim(0);
        } else if (GameUtil.canvas.attackParams[0] == 13) {
            // Attack paint 13 is a linked strike. The attacker idles in state 5, and the hit unit
            // then makes a plain attack (attackType 0) on its linkedId. Its current state is saved
            // first so it can return to it, and faceEachOther turns the pair to face each other
            // before the attack starts.
            setStateAndDirection(5, direction);
            int j = GameUtil.canvas.world.units[target].linkedId;
            GameUtil.canvas.selectedUnit = target + 1;
            GameUtil.canvas.world.units[target].stateAfterAttack
                    = GameUtil.canvas.world.units[target].state;
            GameUtil.canvas.attackType = 0;
            GameUtil.canvas.attackPartId = 0;
            BattleMap.getUnitById(target + 1).faceEachOther(j);
            BattleMap.getUnitById(target + 1).startAttackOn(j);
        } else {
            GameUtil.canvas.world.units[target].beginAnim(1);
        }
    }

    /**
     * Polled until the attack settles. It waits for hitsApplied and for every MagicEffect to reach
     * state 0, then counts the pending entries that are done. When all are done, flow event 3 ends
     * the attack.
     */
    public final void checkHurtFinished() {
        if (!BattleCanvas.hitsApplied) {
            return;
        }
        // A missing effects list counts as all effects finished.
        int num = 0;
        if (GameUtil.canvas.effects != null) {
            num = GameUtil.canvas.effects.size();
            if (num > 0) {
                int hasFinishNum = 0;
                for (int k = 0; k < num; k++) {
                    MagicEffect effect = (MagicEffect) GameUtil.canvas.effects
                            .elementAt(k);
                    if (effect.state == 0) {
                        hasFinishNum++;
                    }
                }
                if (hasFinishNum < num) {
                    return;
                }
            }
        }
        if (GameUtil.canvas.pending == null) {
            return;
        }
        BattleCanvas.log(new StringBuffer().append("hurtsize=")
                .append(GameUtil.canvas.pending.size()).toString());
        int hurtNum = 0;
        for (int k = 0; k < GameUtil.canvas.pending.size(); k++) {
            int id = ((Integer) GameUtil.canvas.pending.elementAt(k))
                    .intValue();
            BattleCanvas.log(new StringBuffer().append("over id=").append(id)
                    .toString());
            // Ground ids of 200 and up count as done at once.
            if (id < 200) {
                // The attacker in its own pending list is done once it is back in stateAfterAttack
                // or in state 5.
                if (unitId == id) {
                    if (GameUtil.canvas.world.units[id].state
                            != stateAfterAttack
                            && GameUtil.canvas.world.units[id].state != 5) {
                        continue;
                    }
                } else {
                    BattleCanvas.log(new StringBuffer()
                            .append("over istate=").append(state)
                            .append(";over hstate=")
                            .append(GameUtil.canvas.world.units[id].state).toString());
                    // Any other target is done only when the attacker is in 5, 17 or
                    // stateAfterAttack and the target has reached 9, 5, 0, 17 or 16.
                    if (state != 5
                            && state != 17
                            && state != stateAfterAttack) {
                        continue;
                    }
                    if (GameUtil.canvas.world.units[id].state != 9
                            && GameUtil.canvas.world.units[id].state != 5
                            && GameUtil.canvas.world.units[id].state != 0
                            && GameUtil.canvas.world.units[id].state != 17
                            && GameUtil.canvas.world.units[id].state != 16) {
                        continue;
                    }
                    // followUp 1 grants exactly one follow-up startAttackOn against this entry.
                    // Moving to followUp 2 keeps it from repeating on later polls.
                    if (GameUtil.canvas.followUp == 1) {
                        startAttackOn(id);
                        GameUtil.canvas.followUp = 2;
                        continue;
                    }
                }
            }
            hurtNum++;
        }
        BattleCanvas.log(new StringBuffer().append("hurtnum=").append(hurtNum)
                .append(";hurtsize=")
                .append(GameUtil.canvas.pending.size()).toString());
        // Entries counted more than once cannot occur, so reaching the list size means every entry
        // passed.
        if (hurtNum >= GameUtil.canvas.pending.size()) {
            GameUtil.canvas.onFlowEvent(3);
        }
    }

    /**
     * Applies a plain hit on id when the state 4 attack has looped twice and playAttackEffect has
     * not yet applied hits (hurtTimer 0). endAttack then sets hurtTimer to 20, so a second call
     * does nothing.
     */
    public final void onAttackFinished(int id) {
        if (state == 4
                && loopCount == 2
                && hurtTimer == 0) {
            setStateAndDirection(11, direction);
            applyHit(id, 0);
            endAttack();
        }
    }

    /**
     * Runs once after the hits. For part 6 magic it restores the position saved by startAttackOn,
     * then starts this unit's own 20-frame number display.
     */
    private void endAttack() {
        if (GameUtil.canvas.attackPartId == 6
                && GameUtil.canvas.attackType == 1) {
            posX = anchorX;
            posY = anchorY;
        }
        animPhase = 0;
        // hurtTimer 20 counts down by 2 in tickHurtTimer, which gives 10 frames of floating
        // number before animPhase 5 ends the hurt display.
        hurtTimer = 20;
        BattleCanvas.log(new StringBuffer().append("atkType=")
                .append(GameUtil.canvas.attackType)
                .append(";atkpainttype=")
                .append(GameUtil.canvas.attackParams[0]).toString());
        // This unit's own damageValue is taken from its hp for plain attacks and for magic or
        // items with paint 0. playAttackEffect zeroed it first, so any loss comes from the hit
        // calls.
        if (GameUtil.canvas.attackType == 0
                || GameUtil.canvas.attackType != 0
                && GameUtil.canvas.attackParams[0] == 0) {
            attackSkipped = 0;
            hp -= damageValue;
            BattleCanvas.log(new StringBuffer().append("atkvalue=")
                    .append(damageValue).toString());
        } else {
            attackSkipped = 1;
        }
    }

    /**
     * Starts a target's hurt display with 20 frames on the timer. anim 0 also saves the position
     * as the bounce anchor and sets animPhase to -1 in state 10, so the bounce plays first, or to
     * 0 otherwise, so the number shows at once. anim 1 leaves phase and position as they are.
     */
    public final void beginAnim(int anim) {
        hurtTimer = 20;
        if (anim == 0) {
            GameUtil.tickCount = 0L;
            bounceStep = 4;
            if (state == 10) {
                animPhase = -1;
            } else {
                animPhase = 0;
            }
            anchorX = posX;
            anchorY = posY;
        }
    }

    /**
     * During the state 10 bounce, ticks divisible by 4 flip bounceStep and shift the sprite
     * diagonally by it. The first other tick snaps it back to the anchor and raises animPhase to
     * 0, which starts the number.
     */
    private void drawHurtAnim(int anim) {
        if (state == 10 && animPhase == -1) {
            if (GameUtil.tickCount % 4L == 0L) {
                bounceStep = 0 - bounceStep;
                posX += bounceStep;
                posY += bounceStep;
            } else {
                posX = anchorX;
                posY = anchorY;
                animPhase++;
            }
        }
        if (animPhase >= 0) {
            drawAttackNumber(anim);
        }
    }

    /**
     * Runs each frame of a hurt state: it ticks the timer and, once animPhase reaches 5, clears
     * the number. With anim 0 a target at 0 hp or less dies: followUp 2 stops any pending
     * follow-up, and a commander goes to defeat speech state 15 unless skipDefeatSpeech is set;
     * otherwise it goes to state 6. Living units return to stateAfterAttack.
     */
    private void finishHurt(int anim) {
        tickHurtTimer();
        if (animPhase >= 5) {
            hurtTimer = 0;
            damageValue = 0;
            if (anim == 0) {
                if (hp <= 0) {
                    GameUtil.canvas.followUp = 2;
                    if (unitKind == 0) {
                        if (!BattleCanvas.skipDefeatSpeech) {
                            setStateAndDirection(15, direction);
                            return;
                        }
                        setStateAndDirection(6, direction);
                    } else {
                        setStateAndDirection(6, direction);
                    }
                    return;
                }
                BattleCanvas.log(new StringBuffer().append("orgState=")
                        .append(stateAfterAttack).toString());
            }
            setStateAndDirection(stateAfterAttack, direction);
        }
    }

    /**
     * Example: from 20, ten calls bring the timer to 0 and set animPhase 5. A timer already at 0
     * sets animPhase 5 at once.
     */
    private void tickHurtTimer() {
        if (hurtTimer > 0) {
            hurtTimer -= 2;
        }
        if (hurtTimer <= 0) {
            animPhase = 5;
        }
    }

    /**
     * rendertype 0 and 1 come from the hurt displays of states 10/12 and 7 and use glyphs 21 and
     * 20. rendertype 2 is the attacker's own number in states 8 and 11 and is drawn only when
     * attackSkipped is 0. A damageValue of 0 or less draws nothing, and any exception while
     * drawing is printed and swallowed.
     */
    private void drawAttackNumber(int rendertype) {
        int drawX = 0;
        int drawY = 0;
        int digitNum = 0;
        int offsetX = 15;
        if (rendertype < 2) {
            digitNum = 2;
            if (damageValue > 99) {
                digitNum = 3;
            }
            drawX = posX - offsetX - (GameUtil.canvas.viewport.x);
            // (digitNum + 1 << 3) is (digitNum + 1) * 8 by precedence. Two digits need 1 + 2 + 24
            // = 27 px, centred in the tile. Adding hurtTimer to y makes the number rise as the
            // timer falls.
            drawX += (BattleMap.tileWidth - (digitNum - 1 + 2 + (digitNum + 1 << 3))) >> 1;
            drawY = posY - GameUtil.canvas.viewport.y - 30;
        } else {
            digitNum = 2;
            if (damageValue > 99) {
                digitNum = 3;
            }
            drawX = posX - offsetX - (GameUtil.canvas.viewport.x);
            drawX += (BattleMap.tileWidth - (digitNum - 1 + 2 + (digitNum + 1 << 3))) >> 1;
            drawY = posY - GameUtil.canvas.viewport.y - 30;
        }
        try {
            if (rendertype < 2 && damageValue > 0) {
                if (rendertype == 0) {
                    GameUtil.drawGlyph(21, drawX, drawY + hurtTimer, 0, 0);
                    GameUtil.drawNumber(damageValue, digitNum,
                            drawX + 10, drawY + hurtTimer, 0, 0);
                } else if (rendertype == 1) {
                    GameUtil.drawGlyph(20, drawX, drawY + hurtTimer, 0, 0);
                    GameUtil.drawNumber(damageValue, digitNum,
                            drawX + 10, drawY + hurtTimer, 0, 1);
                }
            } else if (rendertype == 2
                    && damageValue > 0
                    && attackSkipped == 0) {
                GameUtil.drawGlyph(21, drawX, drawY + hurtTimer, 0, 0);
                GameUtil.drawNumber(damageValue, digitNum,
                        drawX + 10, drawY + hurtTimer, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waiting costs 5 energy and enters state 9. startAttackOn then gives a target in state 9 the
     * push-back reaction.
     */
    public final void waitTurn() {
        energy -= 5;
        setStateAndDirection(9, direction);
    }

    /**
     * Ends the unit's turn only once its current sequence has finished, so repeated calls before
     * then do nothing.
     */
    public final void finishTurn() {
        if (finished) {
            GameUtil.canvas.setHomeUnit(unitId);
            GameUtil.canvas.onFlowEvent(3);
        }
    }

    /**
     * Called once per frame during a walk. When moveTimer runs out it either ends the walk or
     * moves one cell along pathSteps. Example with three cells: steps run at pathIndex 0 and 1,
     * then pathIndex 2 equals pathLength - 1 and the walk ends.
     */
    public final void updateMoveStep() {
        moveTimer--;
        if (moveTimer <= 0) {
            // At the path end, mapRow and mapCol come from tileIndex. tileIndex must already hold
            // the start cell, row * mapWidth + col, when the walk begins. Example: row 2, col 4
            // with 15 columns gives 34.
            if (pathSteps == null
                    || pathSteps != null
                            && (pathIndex >= pathLength - 1
                            || pathLength == 0)) {
                pathIndex = 0;
                mapRow = tileIndex / BattleMap.mapWidth;
                mapCol = tileIndex % BattleMap.mapWidth;
                BattleMap.setCell(mapCol, mapRow,
                        frameBase + 5, unitId + 1);
                setStateAndDirection(0, direction);
                // Ending the walk redraws the command area and refreshes the soldier bonuses for
                // the new cell.
                refreshCommandArea();
                GameUtil.tickCount = 0L;
                GameUtil.canvas.cursorHidden = true;
                return;
            }
            int size = pathLength - 1;
            BattleCanvas.log(new StringBuffer().append("size=").append(size)
                    .append(";bs=").append(pathIndex).toString());
            if (pathIndex < size) {
                int p1 = BattleMap.highByte(pathSteps[pathIndex]);
                int p2 = BattleMap.lowByte(pathSteps[pathIndex]);
                int p3 = BattleMap.highByte(pathSteps[pathIndex + 1]);
                int p4 = BattleMap.lowByte(pathSteps[pathIndex + 1]);
                BattleCanvas.log(new StringBuffer().append("p1=").append(p1)
                        .append(";p2=").append(p2).append(";p3=").append(p3)
                        .append(";p4=").append(p4).toString());
                // One tile per moveDelay frames. Each step moves tileIndex by ±1 or ±mapWidth, the
                // sprite by one tile, and sets the facing: 1 up, 2 down, 3 left, 4 right.
                moveTimer = moveDelay;
                int dbNum = 0;
                if (p1 > p3) {
                    dbNum = 3;
                    tileIndex--;
                    posX -= moveStepX;
                } else if (p1 < p3) {
                    dbNum = 4;
                    tileIndex++;
                    posX += moveStepX;
                } else if (p2 > p4) {
                    dbNum = 1;
                    tileIndex -= BattleMap.mapWidth;
                    posY -= moveStepY;
                } else if (p4 > p2) {
                    dbNum = 2;
                    tileIndex += BattleMap.mapWidth;
                    posY += moveStepY;
                }
                if (dbNum > 0) {
                    setStateAndDirection(2, dbNum);
                }
            }
            if (pathIndex < pathLength) {
                pathIndex++;
            }
        }
    }

    /**
     * Runs after a move. A soldier with no commandGrid asks its leader to draw; otherwise this
     * unit draws, which for a soldier is still centred on its leader. Then this soldier, or each
     * soldier in a commander's slots 1 to 4, recomputes its command bonus.
     */
    public final void refreshCommandArea() {
        if (unitKind == 1
                && GameUtil.canvas.commandGrid == null) {
            int cid = GameUtil.canvas.formationSlots[groupIndex][0] - 1;
            GameUtil.canvas.world.units[cid].markCommandArea();
        } else {
            markCommandArea();
        }
        if (unitKind == 1) {
            ((TroopSprite) this).refreshCommandBonus();
        } else if (unitKind == 0) {
            for (int i = 1; i < 5; i++) {
                int id2 = GameUtil.canvas.formationSlots[groupIndex][i];
                if (id2 > 0) {
                    ((TroopSprite) GameUtil.canvas.world.units[id2 - 1]).refreshCommandBonus();
                }
            }
        }
    }

    /**
     * Draws a black 16 by 8 ellipse centred on the unit's position in screen coordinates. A hidden
     * unit, such as a blinking dying one, draws none.
     */
    public final void drawShadow() {
        if (!visible) {
            return;
        }
        int x = posX - GameUtil.canvas.viewport.x;
        int y = posY - GameUtil.canvas.viewport.y;
        BattleCanvas.graphics.setColor(0);
        BattleCanvas.graphics.fillArc(x - 8, y - 4, 16, 8, 0, 360);
    }

    /**
     * Returns whether the state changed, so setting the same state again returns false and leaves
     * the animation alone.
     */
    public final boolean setStateIfChanged(int eState) {
        if (state != eState) {
            state = eState;
            return true;
        }
        return false;
    }

    private boolean setDirectionIfChanged(int dir) {
        if (direction != dir) {
            setDirection(dir);
            return true;
        }
        return false;
    }

    /**
     * The non-short-circuit | runs both setters, so a direction change is stored even when the
     * state is the same. The sequence is rebuilt only when at least one changed, so repeating the
     * current state keeps the running animation and its loopCount.
     */
    public final void setStateAndDirection(int eState, int direct) {
        if (setStateIfChanged(eState)
                | setDirectionIfChanged(direct)) {
            applyStateTransition(eState, direct);
        }
    }

    /**
     * 按状态和方向选择对应的动画序列
     */
    public final void applyStateTransition(int eState, int direct) {
        // Sequence = direction base + state offset. Up uses 6 to 11, down 0 to 5, and left and
        // right share 12 to 17 with mirrored choosing the side. The offsets are +0 for states 0,
        // 5, 7, 10, 11, 12 and 15, +1 for 2, +2 for 3 and 4, +3 for 9 and 13, +4 for 8 and +5 for
        // 6. Example: state 8 facing up gives 10. An unlisted state or direction gives sequence 0.
        int tempFrame = 0;
        loopCount = 0;
        switch (direct) {
            case 1: {
                if (eState == 0
                        || eState == 5
                        || eState == 10
                        || eState == 11
                        || eState == 12
                        || eState == 7
                        || eState == 15) {
                    tempFrame = 6;
                } else if (eState == 2) {
                    tempFrame = 7;
                } else if (eState == 4
                        || eState == 3) {
                    tempFrame = 8;
                    effectPending = true;
                } else if (eState == 9
                        || eState == 13) {
                    tempFrame = 9;
                } else if (eState == 8) {
                    tempFrame = 10;
                    effectPending = true;
                } else if (eState == 6) {
                    tempFrame = 11;
                }
                break;
            }
            case 2: {
                if (eState == 0
                        || eState == 5
                        || eState == 10
                        || eState == 11
                        || eState == 12
                        || eState == 7
                        || eState == 15) {
                    tempFrame = 0;
                } else if (eState == 2) {
                    tempFrame = 1;
                } else if (eState == 4
                        || eState == 3) {
                    effectPending = true;
                    tempFrame = 2;
                } else if (eState == 9
                        || eState == 13) {
                    tempFrame = 3;
                } else if (eState == 8) {
                    tempFrame = 4;
                    effectPending = true;
                } else if (eState == 6) {
                    tempFrame = 5;
                }
                break;
            }
            case 3:
            case 4: {
                if (eState == 0
                        || eState == 5
                        || eState == 10
                        || eState == 11
                        || eState == 12
                        || eState == 7
                        || eState == 15) {
                    tempFrame = 12;
                } else if (eState == 2) {
                    tempFrame = 13;
                } else if (eState == 4
                        || eState == 3) {
                    tempFrame = 14;
                    effectPending = true;
                } else if (eState == 9
                        || eState == 13) {
                    tempFrame = 15;
                } else if (eState == 8) {
                    tempFrame = 16;
                    effectPending = true;
                } else if (eState == 6) {
                    tempFrame = 17;
                }
                break;
            }
            default:
                break;
        }
        // Entering state 6 restarts the death blink with tickCount 0, animPhase 0 and
        // blinkInterval 6.
        if (eState == 6) {
            GameUtil.tickCount = 0L;
            animPhase = 0;
            blinkInterval = 6;
        }
        setSequence(tempFrame);
    }

    /**
     * Moves this unit or the cursor one cell in direction dire (1 up, 2 down, 3 left, 4 right),
     * keeping the sprite at least half a tile inside the map edge. A kind 2 unit in currentAction
     * 1 may enter only cells marked in its reachMap, and dire becomes 0 when a kind 2 step is
     * refused.
     */
    public final void moveOnMap(int dire) {
        BattleCanvas.log(new StringBuffer().append("mapX=").append(mapCol)
                .append("mapY=").append(mapRow).toString());
        switch (dire) {
            case 1: {
                if (posY > BattleMap.tileHeight >> 1 && mapRow > 0) {
                    if (unitKind == 2) {
                        if ((BattleCanvas.currentAction == 1
                                && reachMap[mapRow - 1][mapCol] > 0)
                                || BattleCanvas.currentAction != 1) {
                            posY -= moveStepY;
                            mapRow--;
                            if (BattleCanvas.currentAction == 1) {
                                energy -= getMoveCost(mapRow, mapCol);
                                // Each accepted step charges the entry cost and rebuilds the range
                                // from the new cell. computeMoveRange(0, energy, 1) adds one to
                                // the budget, so with 4 energy left the new map reaches cells
                                // whose summed cost is 4 or less.
                                computeMoveRange(0, energy, 1);
                            }
                        } else {
                            dire = 0;
                        }
                    } else {
                        posY -= moveStepY;
                        mapRow--;
                    }
                    break;
                }
                if (unitKind == 2) {
                    dire = 0;
                }
                break;
            }
            case 2: {
                if (posY < BattleMap.pixelHeight - (BattleMap.tileHeight >> 1)
                        && mapRow < BattleMap.mapHeight - 1) {
                    if (unitKind == 2) {
                        if ((BattleCanvas.currentAction == 1
                                && reachMap[mapRow + 1][mapCol] > 0)
                                || BattleCanvas.currentAction != 1) {
                            posY += moveStepY;
                            mapRow++;
                            if (BattleCanvas.currentAction == 1) {
                                energy -= getMoveCost(mapRow, mapCol);
                                computeMoveRange(0, energy, 1);
                            }
                        } else {
                            dire = 0;
                        }
                    } else {
                        posY += moveStepY;
                        mapRow++;
                    }
                    break;
                }
                if (unitKind == 2) {
                    dire = 0;
                }
                break;
            }
            case 3: {
                if (posX > BattleMap.tileWidth >> 1 && mapCol > 0) {
                    if (unitKind == 2) {
                        if ((BattleCanvas.currentAction == 1
                                && reachMap[mapRow][mapCol - 1] > 0)
                                || BattleCanvas.currentAction != 1) {
                            posX -= moveStepX;
                            mapCol--;
                            if (BattleCanvas.currentAction == 1) {
                                energy -= getMoveCost(mapRow, mapCol);
                                computeMoveRange(0, energy, 1);
                            }
                        } else {
                            dire = 0;
                        }
                    } else {
                        posX -= moveStepX;
                        mapCol--;
                    }
                    break;
                }
                if (unitKind == 2) {
                    dire = 0;
                }
                break;
            }
            case 4: {
                if (posX < BattleMap.pixelWidth - (BattleMap.tileWidth >> 1)
                        && mapCol < BattleMap.mapWidth - 1) {
                    if (unitKind == 2) {
                        if ((BattleCanvas.currentAction == 1
                                && reachMap[mapRow][mapCol + 1] > 0)
                                || BattleCanvas.currentAction != 1) {
                            posX += moveStepX;
                            mapCol++;
                            if (BattleCanvas.currentAction == 1) {
                                energy -= getMoveCost(mapRow, mapCol);
                                computeMoveRange(0, energy, 1);
                            }
                        } else {
                            dire = 0;
                        }
                    } else {
                        posX += moveStepX;
                        mapCol++;
                    }
                    break;
                }
                if (unitKind == 2) {
                    dire = 0;
                }
                break;
            }
            default:
                break;
        }
        // Each accepted step is appended to activeUnit's path in the same column << 8 | row form,
        // so that path must have room at pathLength.
        if (dire > 0
                && unitKind == 2
                && BattleCanvas.currentAction == 1) {
            GameUtil.canvas.world.units[GameUtil.canvas.activeUnit]
                    .pathSteps[GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].pathLength]
                    = 0;
            GameUtil.canvas.world.units[GameUtil.canvas.activeUnit]
                    .pathSteps[GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].pathLength]
                    |= mapCol << 8 & 0xFF00;
            GameUtil.canvas.world.units[GameUtil.canvas.activeUnit]
                    .pathSteps[GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].pathLength]
                    |= mapRow & 0xFF;
            GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].pathLength++;
        }
        // The camera follows the sprite even when the step was refused.
        GameUtil.canvas.scrollCamera(posX, posY);
    }

    /**
     * Per-frame logic by state: the death blink and its bookkeeping in 6, hurt timers in 7, 8, 10,
     * 11 and 12, and the one-time defeat dialogue in 15.
     */
    final void updateState() {
        switch (state) {
            case 6: {
                if (finished) {
                    if (animPhase < 6) {
                        // A tick that divides evenly by blinkInterval hides the sprite and shortens
                        // the interval, so the blink speeds up. blinkInterval starts at 6 and
                        // animPhase at 0, and they change together, so blinking stops at phase 6
                        // just as blinkInterval reaches 0 and before any modulo by zero.
                        if (GameUtil.tickCount % blinkInterval == 0L) {
                            blinkInterval--;
                            animPhase++;
                            visible = false;
                        } else {
                            visible = true;
                        }
                    }
                    // Once the blink ends the unit leaves its formation: its slot is cleared and
                    // the slot 5 count drops. state ends at 17, so this runs once.
                    if (animPhase >= 6) {
                        GameUtil.canvas.formationSlots[groupIndex][slotIndex]
                                = 0;
                        GameUtil.canvas.formationSlots[groupIndex][5]
                                -= 1;
                        // A dead commander lowers its side's counter, and an enemy commander adds
                        // 200 funds.
                        if (unitKind == 0) {
                            if (team == 0) {
                                GameUtil.canvas.playersLeft--;
                            } else if (team == 1) {
                                BattleCanvas.currentFunds += 200;
                                GameUtil.canvas.enemiesLeft--;
                            } else {
                                GameUtil.canvas.alliesLeft--;
                            }
                            GameUtil.canvas.formationSlots[groupIndex][6]
                                    = 3;
                            // On stage 12, the death of the unitType 55 leader of formation 2 sets
                            // lastAttackTurn to round + 2 for every member of formation 0.
                            if (BattleCanvas.stageNumber == 12
                                    && unitType == 55
                                    && groupIndex == 2) {
                                for (int i = 0; i < 5; i++) {
                                    int uidx = GameUtil.canvas.formationSlots[0][i] - 1;
                                    if (uidx >= 0) {
                                        GameUtil.canvas.world.units[uidx]
                                                .lastAttackTurn
                                                = GameUtil.canvas.round + 2;
                                    }
                                }
                            }
                            // A dead commander's soldiers all switch straight to state 17.
                            for (int i = 1; i < 5; i++) {
                                int sid = GameUtil.canvas.formationSlots[groupIndex][i] - 1;
                                if (sid >= 0) {
                                    GameUtil.canvas.world.units[sid].state
                                            = 17;
                                }
                            }
                            // Killing the enemy leader wins the stage at once, skipping the checks
                            // below and the funds cap on that frame.
                            if (BattleAi.enemyLeaderId > 0
                                    && unitId + 1 == BattleAi.enemyLeaderId) {
                                state = 17;
                                GameUtil.canvas.stageWon = true;
                                GameUtil.canvas.onFlowEvent(11);
                                return;
                            }
                            // A commander listed as a loss general opens menu (1, 2) instead.
                            if (BattleAi.lossGeneralCount > 0) {
                                for (int pc = 0;
                                     pc < BattleAi.lossGeneralCount; pc++) {
                                    if (unitId + 1
                                            == BattleAi.lossGeneralIds[pc]) {
                                        state = 17;
                                        GameUtil.canvas.showMenu(1, 2);
                                        return;
                                    }
                                }
                            }
                        } else {
                            // A dead soldier adds 100 funds.
                            BattleCanvas.currentFunds += 100;
                        }
                        state = 17;
                    }
                    // Funds are capped at 9999 on every finished frame, so 9950 plus a 200 reward
                    // stays 9999.
                    if (BattleCanvas.currentFunds > 9999) {
                        BattleCanvas.currentFunds = 9999;
                    }
                }
                return;
            }
            // State 7 ends through finishHurt(1), which skips the death check and returns to
            // stateAfterAttack.
            case 7: {
                if (hurtTimer > 1) {
                    finishHurt(1);
                    return;
                }
                break;
            }
            // States 8 and 11 close the attacker's own after-attack number with its own timer. A
            // living unit goes to state 5, and a dead one takes the same defeat or death path as
            // finishHurt.
            case 8:
            case 11: {
                if (hurtTimer > 1) {
                    tickHurtTimer();
                    if (animPhase >= 5) {
                        damageValue = 0;
                        hurtTimer = 0;
                        if (hp > 0) {
                            setStateAndDirection(5, direction);
                        } else {
                            GameUtil.canvas.followUp = 2;
                            if (unitKind == 0) {
                                if (!BattleCanvas.skipDefeatSpeech) {
                                    setStateAndDirection(15, direction);
                                } else {
                                    setStateAndDirection(6, direction);
                                }
                            } else {
                                setStateAndDirection(6, direction);
                            }
                        }
                    }
                    return;
                }
                break;
            }
            // States 10 and 12 end through finishHurt(0), which checks hp first.
            case 10:
            case 12: {
                if (hurtTimer > 1) {
                    finishHurt(0);
                    return;
                }
                break;
            }
            case 15: {
                // BattleCanvas.defeatSpeechOpen lets the defeat dialogue open only once. The
                // dialogue id is altDefeatText + 484 for unitType 55 or when the current stage is
                // in altDefeatStages, and defeatText + 443 otherwise.
                if (!BattleCanvas.defeatSpeechOpen
                        && state == 15) {
                    BattleCanvas.defeatSpeechOpen = true;
                    int dialogId = 0;
                    if (unitType == 55) {
                        dialogId = ((CombatUnit) this).altDefeatText
                                + 484;
                    } else {
                        int n2 = ((CombatUnit) this).altDefeatStages.length;
                        if (n2 > 0) {
                            for (int i = 0; i < n2; i++) {
                                if (BattleCanvas.stageNumber
                                        == ((CombatUnit) this).altDefeatStages[i]) {
                                    dialogId = ((CombatUnit) this).altDefeatText
                                            + 484;
                                    break;
                                }
                                if (i == n2 - 1) {
                                    dialogId = ((CombatUnit) this).defeatText
                                            + 443;
                                }
                            }
                        } else {
                            dialogId = ((CombatUnit) this).defeatText + 443;
                        }
                    }
                    GameUtil.canvas.menu.actorId = unitType + 1;
                    BattleCanvas.speakingUnit = unitId;
                    BattleCanvas.actionFlag = 2;
                    GameUtil.dialogueMode = 1;
                    GameUtil.canvas.menu.showDialogue(dialogId, 1, true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame drawing for the hurt states, done only while hurtTimer is above 1. State 13 is the
     * exception and moves the sprite on every frame.
     */
    final void drawState() {
        switch (state) {
            case 7: {
                if (hurtTimer > 1) {
                    drawHurtAnim(1);
                }
                break;
            }
            case 8:
            case 11: {
                if (hurtTimer > 1) {
                    BattleCanvas.log("draw atk");
                    drawAttackNumber(2);
                    return;
                }
                break;
            }
            case 10:
            case 12: {
                if (hurtTimer > 1) {
                    drawHurtAnim(0);
                    return;
                }
                break;
            }
            case 13: {
                switch (direction) {
                    case 1: {
                        posY += 4;
                        break;
                    }
                    case 2: {
                        posY -= 4;
                        break;
                    }
                    case 3: {
                        posX += 4;
                        break;
                    }
                    case 4: {
                        posX -= 4;
                        break;
                    }
                    default:
                        break;
                }
                // The push-back moves 4 px per frame away from the facing. When tickCount reaches
                // 4 the sprite snaps back to its anchor, and the unit resumes through the hurt
                // state 12 with saved state 9.
                if (GameUtil.tickCount == 4L) {
                    posX = anchorX;
                    posY = anchorY;
                    stateAfterAttack = 9;
                    setStateAndDirection(12, direction);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * targetIndex is the 1-based id that getUnitById expects, and a new target is searched for
     * only when it no longer resolves.
     */
    public final void ensureTarget() {
        if (BattleMap.getUnitById(targetIndex) == null) {
            findNearestTarget();
        }
    }

    /**
     * Scans all units for the commander nearest by Manhattan distance. Team 1 chases team 0 or 2
     * commanders and team 2 chases team 1; other teams change nothing. A tie keeps the earlier id,
     * and with no candidate targetIndex keeps its old value. Example: commanders at distances 5
     * and 3 leave targetIndex on the second.
     */
    public final void findNearestTarget() {
        int nearest = 1000;
        for (int i = 0; i < GameUtil.canvas.world.units.length; i++) {
            MapUnit unit = BattleMap.getUnitById(i + 1);
            if (unit != null) {
                if (unit.unitKind == 0) {
                    if (team == 1) {
                        if (unit.team == 2
                                || unit.team == 0) {
                            int diffX = GameUtil.abs(mapCol - unit.mapCol);
                            int diffY = GameUtil.abs(mapRow - unit.mapRow);
                            if (diffX + diffY < nearest) {
                                targetIndex = i + 1;
                                nearest = diffX + diffY;
                            }
                        }
                    } else if (team == 2
                            && unit.team == 1) {
                        int diffX = GameUtil.abs(mapCol - unit.mapCol);
                        int diffY = GameUtil.abs(mapRow - unit.mapRow);
                        if (diffX + diffY < nearest) {
                            targetIndex = i + 1;
                            nearest = diffX + diffY;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the current stats from their bases at the start of a battle or turn.
     */
    public final void loadStats() {
        baseAttack = attack;
        baseAttackRange = attackRange;
        baseDefense = defense;
        // maxEnergy and energy are reset to 30. A soldier's strengthPercent is 100 in a group and
        // 75 alone.
        maxEnergy = 30;
        energy = 30;
        baseRange = range;
        if (unitKind == 1) {
            if (((TroopSprite) this).inGroup) {
                strengthPercent = 100;
                return;
            }
            strengthPercent = 75;
            return;
        }
        // For a commander, each linkedIndices entry above 0 picks a row of effectTable read as
        // key, value pairs. Only key 2 pairs are applied through applyEffect, and this happens
        // before the CombatUnit fields below are reset from their bases.
        if (((CombatUnit) this).linkedIndices != null) {
            for (int i = 0; i < 2; i++) {
                int data = ((CombatUnit) this).linkedIndices[i] - 1;
                if (data >= 0) {
                    int length = GameUtil.canvas.effectTable[data].length >> 1;
                    for (int j = 0; j < length; j++) {
                        int key = GameUtil.canvas.effectTable[data][j << 1];
                        int value = GameUtil.canvas.effectTable[data][(j << 1) + 1];
                        if (key == 2) {
                            BattleCanvas.applyEffect(this, key, value, 0);
                        }
                    }
                }
            }
        }
        ((CombatUnit) this).tacticPower = ((CombatUnit) this).baseTacticPower;
        ((CombatUnit) this).commandRange = ((CombatUnit) this).baseCommandRange;
        ((CombatUnit) this).skillBonus = ((CombatUnit) this).baseSkillBonus;
        ((CombatUnit) this).skillCount = ((CombatUnit) this).baseSkillCount;
        ((CombatUnit) this).pendingDamage = 0;
        strengthPercent = 100;
    }

    /**
     * Each effect with turns left applies its value once and uses up a turn. Example: a row {5, 3}
     * applies 5 on three calls, then stops.
     */
    public final void updateRegenEffects() {
        for (int i = 0; i < 19; i++) {
            if (effectCounts[i][1] > 0) {
                BattleCanvas.applyEffect(this, i, effectCounts[i][0], effectCounts[i][1]);
                effectCounts[i][1]--;
            }
        }
    }

    /**
     * True when this commander, or a soldier's leader, has unitType 48.
     */
    public final boolean isProtectedBy(int type) {
        boolean protectedFlag = false;
        if (unitKind == 0) {
            if (unitType == 48) {
                protectedFlag = true;
            }
        } else if (unitKind == 1) {
            int idx = GameUtil.canvas.formationSlots[groupIndex][0] - 1;
            if (idx >= 0
                    && GameUtil.canvas.world.units[idx].unitType == 48) {
                protectedFlag = true;
            }
        }
        return protectedFlag;
    }

    /**
     * 沿一个方向标出直线范围
     * @param map 范围数组
     * @param row 起点行
     * @param col 起点列
     * @param direction 方向：1=上，2=下，3=左，4=右
     * @param length 格数
     */
    public final void markLine(int[][] map, int row, int col, int direction, int length) {
        // Marks up to length cells in one direction, starting with the start cell itself. Cells
        // that fail the type 1 check are skipped, but the line continues past them. Example: col
        // 5, direction 4 and length 3 mark columns 5, 6 and 7, and direction 0 marks nothing.
        for (byte i = 0; i < length; ++i) {
            if (direction == 4 && col + i < BattleMap.mapWidth
                    && getTileCost(row, col + i, 1) == 1) {
                map[row][col + i] = 1;
            }
            if (direction == 3 && col - i >= 0
                    && getTileCost(row, col - i, 1) == 1) {
                map[row][col - i] = 1;
            }
            if (direction == 2 && row + i < BattleMap.mapHeight
                    && getTileCost(row + i, col, 1) == 1) {
                map[row + i][col] = 1;
            }
            if (direction == 1 && row - i >= 0
                    && getTileCost(row - i, col, 1) == 1) {
                map[row - i][col] = 1;
            }
        }
    }

    /**
     * 生成范围
     * @param map 范围数组
     * @param y 起点行
     * @param x 起点列
     * @param moveLimit 剩余范围
     * @param mode 模式：0、1、4、5 按消耗扩散，2 为十字，3 为方形
     * @param lock 为 0 时十字不含最近两格，方形不含中心
     */
    public final void spreadRange(int[][] map, int y, int x, int moveLimit, int mode, int lock) {
        // Modes 2 and 3 mark fixed shapes with 1s, skipping blocked cells. The other modes flood
        // outward depth first, writing the budget left on arrival.
        if (mode >= 2
                && mode != 4
                && mode != 5) {
            if (mode == 2) {
                int tempValue = 0;
                if (lock == 0) {
                    tempValue = 2;
                }
                // Cross arms run from tempValue to moveLimit - 1. Example: moveLimit 4 with lock 0
                // marks the cells 2 and 3 away on each arm.
                for (byte i = (byte) tempValue; i < moveLimit; i++) {
                    if (x + i < BattleMap.mapWidth
                            && getTileCost(y, x + i, mode) == 1) {
                        map[y][x + i] = 1;
                    }
                    if (x - i >= 0
                            && getTileCost(y, x - i, mode) == 1) {
                        map[y][x - i] = 1;
                    }
                    if (y + i < BattleMap.mapHeight
                            && getTileCost(y + i, x, mode) == 1) {
                        map[y + i][x] = 1;
                    }
                    if (y - i >= 0
                            && getTileCost(y - i, x, mode) == 1) {
                        map[y - i][x] = 1;
                    }
                }
                return;
            }
            if (mode == 3) {
                // Example: moveLimit 2 marks a 5 by 5 block wherever getTileCost allows, and lock
                // 0 then clears the centre.
                for (int i = -moveLimit; i <= moveLimit; i++) {
                    for (int j = -moveLimit; j <= moveLimit; j++) {
                        if (BattleMap.inBounds(x + j, y + i)
                                && getTileCost(y + i, x + j, mode) == 1) {
                            map[y + i][x + j] = 1;
                        }
                    }
                }
                if (lock == 0) {
                    map[y][x] = 0;
                }
            }
            return;
        }
        // A cell is entered again only when a path reaches it with more budget than before, so
        // each cell ends holding the most budget left on any route.
        if (moveLimit > map[y][x]) {
            map[y][x] = moveLimit;
            if (mode == 4) {
                reachedFlags[y][x] = false;
            }
            for (byte dire = 0; dire < 4; dire++) {
                byte costAfterCpt;
                // A neighbour is entered only while its budget stays above 0, so a cost of 100
                // blocks it. In mode 4 an in-bounds neighbour that cannot be afforded is flagged.
                if ((costAfterCpt = (byte) (moveLimit - getTileCost(y + dxOrtho[dire], x + dyOrtho[dire], mode))) > 0) {
                    spreadRange(map, (byte) (y + dxOrtho[dire]), (byte) (x + dyOrtho[dire]),
                            costAfterCpt, mode, lock);
                } else if (mode == 4
                        && BattleMap.inBounds(x + dyOrtho[dire], y + dxOrtho[dire])) {
                    reachedFlags[y + dxOrtho[dire]][x + dyOrtho[dire]] = true;
                }
            }
        }
    }

    /**
     * Removes the start cell (value range) and its neighbours (value range - 1) from a mode 1
     * grid. Example: with range 4 those hold 4 and 3, leaving cells 2 and 3 steps away. For parts
     * 13, 7 and 2 only the start cell goes.
     */
    public static void clearRange(int[][] map, int range) {
        for (byte b = 0; b < BattleMap.mapHeight; b++) {
            for (byte b2 = 0; b2 < BattleMap.mapWidth; b2++) {
                if (GameUtil.canvas.attackPartId != 13
                        && GameUtil.canvas.attackPartId != 7
                        && GameUtil.canvas.attackPartId != 2
                        ? map[b][b2] == range || map[b][b2] == range - 1
                        : map[b][b2] == range) {
                    map[b][b2] = 0;
                }
            }
        }
    }

    /**
     * 进入某格的消耗；100 表示不可进入
     * @param y 地图行
     * @param x 地图列
     * @param type 模式：0、4 按地形消耗，1~3 技能范围，5 需要空格
     */
    public final int getTileCost(int y, int x, int type) {
        // Cells outside the map cost 100, so spreads and searches stop at the edge.
        if (!BattleMap.inBounds(x, y)) {
            return 100;
        }
        int tile = BattleMap.getCell(x, y, 3);
        // Types 1 to 3 and 5 ignore terrain costs and return only 1 or 100; tiles 10 and 11 block
        // them all.
        if (type != 0 && type != 4) {
            if (type >= 1 && type <= 3) {
                if (tile == 10
                        || tile == 11) {
                    return 100;
                }
                if (GameUtil.canvas.attackType == 1) {
                    // magicTable holds 9 entries per attack part, and part ids start at 1. Entry 3
                    // selects a row of blockedTerrainTable, and a negative value adds no terrain
                    // block.
                    int idx = (GameUtil.canvas.attackPartId - 1) * 9;
                    int blockGroup;
                    if ((blockGroup = GameUtil.canvas.magicTable[idx + 3]) >= 0) {
                        for (int i = 0; i < blockedTerrainTable[blockGroup].length; i++) {
                            if (tile == blockedTerrainTable[blockGroup][i]) {
                                return 100;
                            }
                        }
                    }
                    // Magic also cannot pass cells whose layer 8 value is 1 or 2.
                    if (BattleMap.getCell(x, y, 8) == 2
                            || BattleMap.getCell(x, y, 8) == 1) {
                        return 100;
                    }
                }
            } else if (type == 5) {
                // Type 5 wants a free cell, so any unit makes it cost 100.
                if (BattleMap.findUnitAt(x, y, 2) != null) {
                    return 100;
                }
                if (tile == 10
                        || tile == 11) {
                    return 100;
                }
            }
            return 1;
        }
        MapUnit npc;
        // Type 0 treats a cell held by an enemy, team 1 against any other team, as impassable.
        // Type 4 ignores units, and allies never block.
        if ((npc = BattleMap.findUnitAt(x, y, 2)) != null
                && type == 0
                && (team == 1 && npc.team != 1
                        || team != 1 && npc.team == 1)) {
            return 100;
        }
        if (tile != 10
                && tile != 11) {
            int blockBase = terrainClass * 10;
            // moveCosts holds 10 entries per terrainClass, indexed by tile - 1, so tile values are
            // expected to run from 1 to 10. Tiles 10 and 11 never reach this lookup.
            int addCost = BattleCanvas.moveCosts[blockBase + tile - 1];
            // Tile 8 needs reachable, and armorFlag halves its cost with a right shift. Example: a
            // base cost of 5 becomes 2.
            if (tile == 8) {
                if (!reachable) {
                    return 100;
                }
                if (unitKind == 0) {
                    if (armorFlag == 1) {
                        addCost >>= 1;
                    }
                } else if (unitKind == 1) {
                    MapUnit targetNpc;
                    if ((targetNpc = BattleMap.getUnitById(GameUtil.canvas.formationSlots[groupIndex][0])) != null
                            && targetNpc.armorFlag == 1) {
                        addCost >>= 1;
                    }
                } else if (unitKind == 2 && armorFlag == 1) {
                    addCost >>= 1;
                }
            }
            return addCost;
        }
        return 100;
    }

    /**
     * 从起点螺旋向外查找第一个没有单位的格子
     * @return {x, y}，找不到时为 null
     */
    public static int[] findNearestEmptyTile(int startX, int startY) {
        // Spirals out from (startX, startY) and returns the first in-bounds cell with no unit.
        // Probe order: (x, y), (x-1, y), (x-1, y-1), (x, y-1), (x+1, y-1), (x+1, y), (x+1, y+1),
        // (x, y+1), (x-1, y+1), (x-2, y+1), and onward in growing rings.
        searchDirIndex = 0;
        searchStepCount = 0;
        int preX = startX;
        int preY = startY;
        activeSearchSteps = null;
        // Run lengths grow during the search, so each call copies searchSteps afresh and the
        // static table keeps its starting values.
        activeSearchSteps = new int[searchSteps.length][searchSteps[0].length];
        for (int a = 0; a < searchSteps.length; a++) {
            for (int b = 0; b < searchSteps[a].length; b++) {
                activeSearchSteps[a][b] = searchSteps[a][b];
            }
        }
        // The bound is (mapWidth * mapHeight) << 2 probes, which covers the map before null is
        // returned.
        for (int i = 0; i < BattleMap.mapWidth * BattleMap.mapHeight << 2; i++) {
            BattleCanvas.log(new StringBuffer().append("搜索x=").append(preX)
                    .append(";搜索 y=").append(preY).toString());
            if (BattleMap.inBounds(preX, preY)
                    && BattleMap.findUnitAt(preX, preY, 2) == null) {
                int[] out = new int[2];
                out[0] = preX;
                out[1] = preY;
                BattleCanvas.log(new StringBuffer().append("出现x=").append(preX)
                        .append(";出现y=").append(preY)
                        .toString());
                return out;
            }
            preX += activeSearchSteps[searchDirIndex][0];
            preY += activeSearchSteps[searchDirIndex][1];
            searchStepCount++;
            // A run ends when its step count divides evenly by its length. Runs from row 2 on grow
            // by 2 each time, and after row 5 the cycle returns to row 2, so rows 0 and 1 make
            // only the first two steps.
            if (searchStepCount % activeSearchSteps[searchDirIndex][2] == 0) {
                if (searchDirIndex >= 2) {
                    activeSearchSteps[searchDirIndex][2] += 2;
                }
                searchDirIndex++;
                if (searchDirIndex >= activeSearchSteps.length) {
                    searchDirIndex = 2;
                }
                searchStepCount = 0;
            }
        }
        return null;
    }

    final void computeAttackArea(int type, int range, int lock) {
        // With a range of 1 or less, attackGrid and attackMarkers keep their previous contents.
        if (range <= 1) {
            return;
        }
        // A fresh grid each call. Example: type 1 with range 4 and lock 0 reaches up to 3 steps,
        // and clearRange then removes the start cell and its neighbours.
        GameUtil.canvas.attackGrid = null;
        GameUtil.canvas.attackGrid = new int[BattleMap.mapHeight][BattleMap.mapWidth];
        if (GameUtil.canvas.attackPartId != 13
                && GameUtil.canvas.attackPartId != 7) {
            spreadRange(GameUtil.canvas.attackGrid, mapRow,
                    mapCol, range, type, lock);
            if (lock == 0
                    && type == 1) {
                clearRange(GameUtil.canvas.attackGrid, range);
            }
        } else {
            // Parts 13 and 7 draw a line of skillArgs[2] cells from this unit's own cell, pointing
            // away from activeUnit.
            int orientation = 0;
            // If this unit shares activeUnit's cell, orientation stays 0 and markLine marks
            // nothing.
            if (mapCol > GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].mapCol) {
                orientation = 4;
            } else if (mapCol < GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].mapCol) {
                orientation = 3;
            } else if (mapRow > GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].mapRow) {
                orientation = 2;
            } else if (mapRow < GameUtil.canvas.world.units[GameUtil.canvas.activeUnit].mapRow) {
                orientation = 1;
            }
            markLine(GameUtil.canvas.attackGrid, mapRow,
                    mapCol, orientation, GameUtil.canvas.skillArgs[2]);
        }
        // Attack markers use frame 2 and are rebuilt only in actionMode 0; collectTargets later
        // reads attackGrid for area parts.
        if (GameUtil.canvas.actionMode == 0) {
            GameUtil.canvas.attackMarkers = buildMarkerArray(GameUtil.canvas.attackMarkers, GameUtil.canvas.attackGrid, 2);
        }
    }
}
