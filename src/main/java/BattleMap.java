/*
 * Loads a battle stage from a resource file into per-cell arrays, builds the generals, troops and
 * items it lists, draws the tile layer through a wrapping off-screen buffer, and finds routes
 * across the grid. loadMap reads the tile sheet and stage file and hands the stream to loadData.
 * loadData reads the map size, the cell layers, the pass and event tables and one packed record
 * pair per unit, then fills formation rows through assignUnitGroups and resolves targets through
 * updateUnitTargets. The static cell accessors reach the grid through GameUtil.canvas.map, so they
 * act on whichever instance the canvas holds. drawMapAt is meant to run every frame with the
 * scroll position, and findPath needs a loaded map and a set canvas.activeIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map size, the pass and event tables and the unit count are static, so every instance shares the
 * values set by the most recent load.
 */
public final class BattleMap {

    /**
     * Both stay 0 until a constructor runs on a listed device profile. loadMap divides by
     * tileWidth, and drawing divides by both values.
     */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    private BattleCanvas battleCanvas;
    /**
     * Shared scratch result of cellCenter. Each call overwrites it, so a caller must read x and y
     * before the next call, as placeUnit does.
     */
    static Point point;
    Image tileImage;
    private int tileImageWidth;
    private int tileImageHeight;
    private int tilesPerRow;
    /**
     * loadData always sets this to 1. It sizes itemIds and itemData and bounds the loop in
     * clearItemArrays.
     */
    private static int mapCount;
    static int mapWidth;
    static int mapHeight;
    /**
     * Equals mapWidth * mapHeight. It sizes the cell arrays and, in findPath, both the search
     * queue and searchFlags.
     */
    private static int cellCount;
    static int pixelWidth;
    static int pixelHeight;
    private static int loadedMapIndex = -1;
    /**
     * Cell layer 1: one tile id per cell, read back as 0..255. Stored ids are 1-based, and 0 draws
     * as a black cell.
     */
    private byte[] tileIds;
    /**
     * Packs cell layers 2, 3 and 4 into 4, 6 and 6 bits (bits 0..3, 4..9 and 10..15).
     */
    private short[] terrainFlags;
    /**
     * Packs cell layers 5..8, one byte each from low to high. It is not read from the file; it
     * starts at zero and is filled by setCell.
     */
    private int[] terrainValues;
    private static int eventCount;
    static int unitCount;
    private static int passCount;
    /**
     * Entry 0 is fixed at 0, and entries 1 onward come from the stage file.
     */
    private static int[] eventIds;
    private static int[] passIds;
    /**
     * Indexed by record order in the file. Cells and formation rows store index + 1, so that 0 can
     * mean none.
     */
    MapUnit[] units;
    Vector objects;
    /**
     * Per slot, the raw first and second packed words of each unit record, as read from the file.
     */
    private int[][] itemIds;
    private int[][] itemData;
    /**
     * Wrap-around tile cache. Map pixel (x, y) is kept at (x mod viewWidth, y mod viewHeight), so
     * scrolling only repaints the exposed strips.
     */
    private Image viewBuffer;
    private Graphics bufferGraphics;
    private int viewWidth;
    private int viewHeight;
    /**
     * When true, the next drawMapAt repaints the whole buffer instead of only the strips exposed
     * by scrolling.
     */
    private boolean redrawPending = true;
    /**
     * The first column and row painted into the buffer on the previous draw. They are compared
     * with the new window to find what scrolled in.
     */
    private int lastColumn;
    private int lastRow;
    static int generalCount;
    /**
     * Per-cell search state: bit 15 queued, bit 14 visited, bits 7..13 parent column, bits 0..6
     * parent row. Parent coordinates therefore hold only 0..127.
     */
    private short[] searchFlags;
    /**
     * Circular queue of packed cell indices. One slot always stays free so that head == tail can
     * mean empty, which leaves room for queueCapacity - 1 cells.
     */
    private short[] queueCells;
    private int queueHead;
    private int queueTail;
    private int queueCapacity;
    private int startCellX;
    private int startCellY;
    private int goalCellX;
    private int goalCellY;
    /**
     * Entries 0..3 are the orthogonal steps: row - 1, column - 1, row + 1, column + 1. Entries
     * 4..7 are diagonals. findPath reads only the first four.
     */
    private static int[] dirX = {
            0, -1, 0, 1, -1, -1, 1, 1
    };
    private static int[] dirY = {
            -1, 0, 1, 0, -1, 1, 1, -1
    };

    /**
     * Tile size depends on the device profile. Profiles not listed keep whatever tile size the
     * statics already hold. The view buffer is the screen plus a two-tile margin on each axis, for
     * example 44 px with 22 px tiles, or 56 px of width on profiles 3 and 4.
     */
    public BattleMap(BattleCanvas battleCanvas) {
        // Stays 0 on unlisted profiles, so there the buffer is only as wide as the view.
        int extraWidth = 0;
        switch(GMIDlet.deviceIndex) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 18:
                tileWidth = 22;
                tileHeight = 22;
                if(GMIDlet.deviceIndex == 3 || GMIDlet.deviceIndex == 4)
                    extraWidth = 12 + (tileWidth << 1);
                else
                    extraWidth = tileWidth << 1;
                break;

            case 1:
            case 2:
            case 8:
            case 17:
            case 19:
                tileWidth = 30;
                tileHeight = 30;
                extraWidth = tileWidth << 1;
                break;

            default:
                break;
        }

        this.battleCanvas = battleCanvas;
        point = new Point();
        // Height always gains two tiles, even on unlisted profiles. For example, a 200 px view
        // with 22 px tiles gives a 244 px buffer.
        viewWidth = StateHolder.mapViewWidth + extraWidth;
        viewHeight = StateHolder.mapViewHeight + (tileHeight << 1);
        viewBuffer = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = viewBuffer.getGraphics();
        objects = new Vector();
    }

    /**
     * Drops all unit references, zeroes unitCount, empties objects and releases the cell layers
     * and the pass and event tables. loadData calls it before allocating their replacements.
     */
    final void clearUnits() {
        if(units != null) {
            int count = units.length;
            for(int index = 0; index < count; index++)
                if(units[index] != null)
                    units[index] = null;

            if(units != null)
                units = null;
        }
        unitCount = 0;
        objects.removeAllElements();
        if(tileIds != null)
            tileIds = null;
        if(terrainFlags != null)
            terrainFlags = null;
        if(terrainValues != null)
            terrainValues = null;
        if(eventIds != null)
            eventIds = null;
        if(passIds != null)
            passIds = null;
    }

    /**
     * Returns at once while mapCount is 0 or less. Otherwise it relies on itemIds and itemData
     * having been created together, as loadData does.
     */
    final void clearItemArrays() {
        if(mapCount <= 0)
            return;
        for(int index = 0; index < mapCount; index++) {
            if(itemIds[index] != null)
                itemIds[index] = null;
            if(itemData[index] != null)
                itemData[index] = null;
        }

        if(itemIds != null)
            itemIds = null;
        if(itemData != null)
            itemData = null;
    }

    /**
     * The steps run in order: load the tile sheet (so tilesPerRow is known before drawing), read
     * the stage data, then sort and pick the lead formation. An exception is only logged, and the
     * steps after the try still run.
     */
    public final void loadMap(int mapIndex) {
        // the map file is chosen by stageNumber; its data always goes to slot 0
        int slot = 0;
        try {
            tileImage = null;
            tileImage = Image.createImage("/res/date/tile.png");
            tileImageWidth = tileImage.getWidth();
            tileImageHeight = tileImage.getHeight();
            // Number of tile columns in the sheet. For example, a 220 px sheet with 22 px tiles
            // gives 10, so tile 23 sits in sheet column 3, row 2.
            tilesPerRow = tileImageWidth / tileWidth;
            // Stage 5, for example, opens /res/date/m5.dat.
            GameUtil.input = GameUtil.openResource((new StringBuffer()).append("/res/date/m").append(BattleCanvas.stageNumber).append(".dat").toString());
            loadData(GameUtil.input, slot);
            if(GameUtil.input != null) {
                GameUtil.input.close();
                GameUtil.input = null;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println("Error! === LoadMap");
        }
        // The remaining steps depend on the formation rows built during loadData.
        sortUnits();
        GameUtil.canvas.activeSide = 0;
        battleCanvas.leadFormation = battleCanvas.pickBestTeam(0);
        // Formation rows hold unitId + 1, so subtracting 1 gives the index into units of the lead
        // formation's general.
        battleCanvas.homeUnit = battleCanvas.formationSlots[battleCanvas.leadFormation][0] - 1;
        GameUtil.canvas.setFlow(20);
        // The new map's tiles must replace the whole buffer on the next draw.
        redrawPending = true;
        BattleCanvas.paused = false;
    }

    /**
     * Sorts objects by frameBase, then mapRow, then posY, then posX, all ascending.
     */
    final void sortUnits() {
        int size = objects.size();
        // Exchange sort: element i is compared with every later element, and any that should come
        // first is swapped in. The result is O(n²) but stable enough for small lists.
        for(int i = 0; i < size; i++) {
            MapUnit u1 = (MapUnit)objects.elementAt(i);
            for(int j = i + 1; j < size; j++) {
                MapUnit u2 = (MapUnit)objects.elementAt(j);
                int shouldSwap;
                if(u2.frameBase < u1.frameBase)
                    shouldSwap = 1;
                else
                if(u2.frameBase <= u1.frameBase) {
                    if(u2.mapRow < u1.mapRow)
                        shouldSwap = 1;
                    else
                    if(u2.mapRow <= u1.mapRow) {
                        if(u2.posY < u1.posY)
                            shouldSwap = 1;
                        else
                        if(u2.posY <= u1.posY && u2.posX < u1.posX)
                            shouldSwap = 1;
                        else
                            shouldSwap = 0;
                    } else
                    {
                        shouldSwap = 0;
                    }
                } else
                {
                    shouldSwap = 0;
                }
                if(shouldSwap != 0) {
                    MapUnit held = (MapUnit)objects.elementAt(i);
                    objects.setElementAt((MapUnit)objects.elementAt(j), i);
                    objects.setElementAt(held, j);
                    // u1 is re-read so that later comparisons in this pass use the element now at
                    // i, not the one moved to j.
                    u1 = (MapUnit)objects.elementAt(i);
                }
            }

        }

    }

    /**
     * Stream layout: short width, short height; per cell one byte tile id and one short flags
     * word; short pass count and its ints; short event count and its ints; short unit count and
     * two ints per unit. mapIndex is the slot that receives the raw unit words.
     */
    private void loadData(DataInputStream input, int mapIndex)
            throws IOException {
        // Counters are zeroed before the unit records add to them.
        GameUtil.canvas.playerCount = 0;
        GameUtil.canvas.enemyCount = 0;
        GameUtil.canvas.allyCount = 0;
        BattleMap.generalCount = 0;
        mapCount = 1;
        BattleCanvas.log((new StringBuffer()).append("mapNum=").append(mapCount).toString());
        // Fresh arrays, so the null check before the unit loop always allocates.
        itemIds = new int[mapCount][];
        itemData = new int[mapCount][];
        clearUnits();
        loadedMapIndex = mapIndex;
        mapWidth = input.readShort();
        mapHeight = input.readShort();
        // For example, a 20 × 15 map with 22 px tiles is 440 × 330 pixels.
        pixelWidth = mapWidth * tileWidth;
        pixelHeight = mapHeight * tileHeight;
        Point bounds = battleCanvas.bounds;
        // Largest scroll offsets, clamped at 0 when the map is smaller than the viewport. For
        // example, 440 − 240 gives 200.
        int maxScrollX = Math.max(0, pixelWidth - battleCanvas.viewport.width);
        int maxScrollY = Math.max(0, pixelHeight - battleCanvas.viewport.height);
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = maxScrollX;
        bounds.height = maxScrollY;
        cellCount = mapWidth * mapHeight;
        tileIds = new byte[BattleMap.cellCount];
        terrainFlags = new short[BattleMap.cellCount];
        terrainValues = new int[BattleMap.cellCount];
        // Cells are read in row-major order, each as a byte followed by a short, which matches
        // index row * mapWidth + col.
        for(int cell = 0; cell < BattleMap.cellCount; cell++) {
            tileIds[cell] = input.readByte();
            terrainFlags[cell] = input.readShort();
        }

        // The stored count excludes reserved entry 0. For example, a file value of 3 gives an
        // array of 4 and reads 3 ints.
        passCount = input.readShort() + 1;
        BattleCanvas.log((new StringBuffer()).append("PassNum=").append(BattleMap.passCount).toString());
        passIds = new int[BattleMap.passCount];
        passIds[0] = 0;
        for(int i = 1; i < BattleMap.passCount; i++)
            passIds[i] = input.readInt();

        // Same layout as the pass table: entry 0 is reserved and the remaining entries are read
        // from the file.
        eventCount = input.readShort() + 1;
        BattleCanvas.log((new StringBuffer()).append("EvtNum=").append(BattleMap.eventCount).toString());
        eventIds = new int[BattleMap.eventCount];
        eventIds[0] = 0;
        for(int i = 1; i < BattleMap.eventCount; i++)
            eventIds[i] = input.readInt();

        unitCount = input.readShort();
        BattleCanvas.log((new StringBuffer()).append("ItemNum=").append(BattleMap.unitCount).toString());
        if(itemIds[loadedMapIndex] == null) {
            itemIds[loadedMapIndex] = new int[unitCount];
            itemData[loadedMapIndex] = new int[unitCount];
        }
        // Runs before the records are decoded, and the records then append ids to BattleAi's
        // leader and general lists.
        BattleAi.loadStage();
        // With zero records, units stays null.
        units = unitCount > 0 ? new MapUnit[BattleMap.unitCount] : null;
        for(int i = 0; i < BattleMap.unitCount; i++) {
            // packed item: kind(8) | status(2) | direction(3) | frame(3) | column(8) | row(8)
            int[] ids = itemIds[loadedMapIndex];
            // For example, 0x0A052C17 decodes to kind 23, status 0, direction 3, frame 1, column
            // 5, row 10. The row uses an unsigned shift, so it spans 0..255.
            int packed = input.readInt();
            ids[i] = packed;
            int kind = packed & 0xff;
            int status = packed >> 8 & 3;
            int direction = packed >> 10 & 7;
            int frame = packed >> 13 & 7;
            int col = packed >> 16 & 0xff;
            int row = packed >>> 24;
            BattleCanvas.log((new StringBuffer()).append("tmpDate0=").append(packed).append(";").append(kind).append(";").append(status).append(";").append(direction).append(";").append(frame).append(";").append(col).append(";").append(row).toString());
            // Second word: group bits 0..7, team 8..9, role 10..13, target group 14..19, item kind
            // 20..23, item count 24..27, appear turn 28..31. Troops decode only group, team, target
            // group and appear turn.
            int extra = itemData[loadedMapIndex][i] = input.readInt();
            // Kinds 0..80 are generals with 12 stats each in unitStats. Kinds 81..84 are troops
            // with 8 values each in troopStats. Every other kind is built through ItemSprite.
            if(kind <= 80) {
                // statRowBase serves here as the row base into unitStats. Later in this block it
                // is reset to the troopStats row of the unit's troop kind.
                CombatUnit.statRowBase = kind * 12;
                int spriteType;
                int rangeType;
                // The troop kind stat r picks the same sprite as troop kind 81 + r: 0 gives 0, 1
                // gives 1, 3 gives 2, and anything else gives 3.
                if((rangeType = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 5] + 80 + 1) == 81)
                    spriteType = 0;
                else
                if(rangeType == 84)
                    spriteType = 2;
                else
                if(rangeType == 82)
                    spriteType = 1;
                else
                    spriteType = 3;
                // CombatUnit is built with the sprite type chosen above and 0 as its second
                // argument.
                CombatUnit cu = new CombatUnit(spriteType, 0);
                cu.unitType = kind;
                cu.direction = direction;
                cu.setDirection(direction);
                cu.applyStateTransition(0, direction);
                // frame is also the first sort key in sortUnits, and frame + 5 is the cell layer
                // the unit id is written to.
                cu.frameBase = frame;
                placeUnit(cu, col, row);
                // The record index becomes the id. Every place that refers to a unit elsewhere
                // stores unitId + 1.
                cu.unitId = i;
                cu.reachable = true;
                // Status 1 marks the unit as already acted. On stage 5 it also clears
                // reachable, which makes class-8 terrain impassable to it in findPath.
                if(status == 1) {
                    if(BattleCanvas.stageNumber == 5)
                        cu.reachable = false;
                    cu.actionDone = true;
                } else
                if(status == 0)
                    cu.actionDone = false;
                cu.flipped = true;
                cu.unitKind = 0;
                cu.maxHp = cu.hp = GameUtil.canvas.unitStats[CombatUnit.statRowBase];
                cu.baseAttack = cu.attack = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 1];
                cu.tacticPower = cu.baseTacticPower = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 2];
                cu.commandRange = cu.baseCommandRange = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 3];
                cu.energy = cu.maxEnergy = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 4];
                cu.troopKind = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 5];
                cu.skillBonus = cu.baseSkillBonus = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 6];
                cu.skillCount = cu.baseSkillCount = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 7];
                cu.armorFlag = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 8];
                cu.defense = cu.baseDefense = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 9];
                cu.defeatText = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 10];
                cu.altDefeatText = GameUtil.canvas.unitStats[CombatUnit.statRowBase + 11];
                // Attack range comes from column 3 of the troop row for the general's troop kind.
                // For example, troop kind 2 reads troopStats[19].
                cu.attackRange = cu.baseAttackRange = GameUtil.canvas.troopStats[(cu.troopKind << 3) + 3];
                cu.baseRange = 0;
                cu.range = 0;
                cu.strengthPercent = 100;
                cu.maxHealth = 0;
                cu.attackPower = 0;
                cu.linkedIndices = new int[2];
                cu.effectCounts = new int[19][2];
                cu.attackMode = GameUtil.canvas.troopStats[(cu.troopKind << 3) + 6];
                cu.attackLock = GameUtil.canvas.troopStats[(cu.troopKind << 3) + 7];
                cu.tacticIds = GameUtil.canvas.unitSkills[cu.unitType];
                cu.altDefeatStages = BattleCanvas.altDefeatStages[cu.unitType];
                CombatUnit.statRowBase = cu.troopKind << 3;
                cu.terrainClass = GameUtil.canvas.troopStats[CombatUnit.statRowBase + 5];
                // Units that have already acted get their origin from computeOrigin. The rest mark
                // it unset with -1 in both coordinates.
                if(cu.actionDone)
                    cu.computeOrigin();
                else
                    cu.originCol = cu.originRow = -1;
                units[i] = cu;
                units[i].mapWord = extra;
                cu.groupIndex = cu.mapWord & 0xff;
                cu.team = cu.mapWord >> 8 & 3;
                int role;
                // Role 1 records the player leader and also adds it to the loss list. Role 2 only
                // adds to the loss list, role 3 sets the enemy leader, role 4 adds a key general,
                // and any other role records nothing. All are stored as unitId + 1.
                if((role = cu.mapWord >> 10 & 0xf) == 1) {
                    BattleAi.lossGeneralIds[BattleAi.lossGeneralCount] = BattleAi.playerLeaderId = cu.unitId + 1;
                    BattleAi.lossGeneralCount++;
                } else
                if(role == 2) {
                    BattleAi.lossGeneralIds[BattleAi.lossGeneralCount] = cu.unitId + 1;
                    BattleAi.lossGeneralCount++;
                } else
                if(role == 3)
                    BattleAi.enemyLeaderId = cu.unitId + 1;
                else
                if(role == 4) {
                    BattleAi.keyGeneralIds[BattleAi.keyGeneralCount] = cu.unitId + 1;
                    BattleAi.keyGeneralCount++;
                }
                // This is still a group number here. updateUnitTargets later replaces it, for
                // non-player teams, with that group's general id.
                cu.targetIndex = cu.mapWord >> 14 & 0x3f;
                cu.itemKind = cu.mapWord >> 20 & 0xf;
                cu.itemCount = cu.mapWord >> 24 & 0xf;
                cu.appearTurn = cu.mapWord >> 28 & 0xf;
                // An appear-turn nibble of 10 is widened to 99.
                if(cu.appearTurn == 10)
                    cu.appearTurn = 99;
                // Team 0 adds to playerCount, team 1 to enemyCount, and teams 2 and 3 to
                // allyCount.
                if(cu.team == 0)
                    GameUtil.canvas.playerCount++;
                else
                if(cu.team == 1)
                    GameUtil.canvas.enemyCount++;
                else
                    GameUtil.canvas.allyCount++;
                // Only generals are counted here. This count sizes formationSlots, one row per
                // group.
                BattleMap.generalCount++;
                // Only units with appear turn 0 are written into the cell layer. The id is stored
                // as i + 1 so that 0 means an empty cell. setCell ignores any layer above 8.
                if(units[i].appearTurn == 0)
                    setCell(col, row, frame + 5, i + 1);
                BattleCanvas.log((new StringBuffer()).append("gen").append(units[i].unitType).toString());
            } else
            if(kind <= 84) {
                // Kind 81 maps to sprite 0, 82 to 1, 84 to 2 and 83 to 3. This is the same mapping
                // used for a general's troop kind.
                int spriteType;
                if(kind == 81)
                    spriteType = 0;
                else
                if(kind == 84)
                    spriteType = 2;
                else
                if(kind == 82)
                    spriteType = 1;
                else
                    spriteType = 3;
                TroopSprite tr = new TroopSprite(spriteType, 0);
                tr.unitType = kind;
                tr.direction = direction;
                tr.setDirection(direction);
                tr.applyStateTransition(0, direction);
                tr.frameBase = frame;
                placeUnit(tr, col, row);
                tr.unitId = i;
                tr.reachable = true;
                if(status == 1) {
                    if(BattleCanvas.stageNumber == 5)
                        tr.reachable = false;
                    tr.actionDone = true;
                } else
                if(status == 0)
                    tr.actionDone = false;
                // For example, kind 83 reads troopStats[16..23].
                int base = tr.unitType - 81 << 3;
                // Troops are unflipped and use unitKind 1, while generals are flipped and use
                // unitKind 0. assignUnitGroups branches on these kinds.
                tr.flipped = false;
                tr.unitKind = 1;
                tr.maxHp = tr.hp = GameUtil.canvas.troopStats[base];
                tr.baseAttack = tr.attack = GameUtil.canvas.troopStats[base + 1];
                tr.defense = tr.baseDefense = GameUtil.canvas.troopStats[base + 2];
                tr.attackRange = tr.baseAttackRange = GameUtil.canvas.troopStats[base + 3];
                int friendRow;
                // Column 4 picks a roleTable row, which is copied into friendIds. A negative value
                // means the troop has no list.
                if((friendRow = GameUtil.canvas.troopStats[base + 4]) >= 0) {
                    int length = MapUnit.roleTable[friendRow].length;
                    tr.friendIds = new int[length];
                    System.arraycopy(MapUnit.roleTable[friendRow], 0, tr.friendIds, 0, length);
                } else
                {
                    tr.friendIds = null;
                }
                tr.terrainClass = GameUtil.canvas.troopStats[base + 5];
                tr.attackMode = GameUtil.canvas.troopStats[base + 6];
                tr.attackLock = GameUtil.canvas.troopStats[base + 7];
                // Troops get a fixed energy of 30 instead of a value from their stat row.
                tr.maxEnergy = 30;
                tr.energy = 30;
                tr.baseRange = 0;
                tr.range = 0;
                tr.strengthPercent = 100;
                tr.inGroup = true;
                tr.effectCounts = new int[19][2];
                tr.damageValue = 0;
                if(tr.actionDone)
                    tr.computeOrigin();
                else
                    tr.originCol = tr.originRow = -1;
                units[i] = tr;
                units[i].mapWord = extra;
                tr.groupIndex = tr.mapWord & 0xff;
                tr.team = tr.mapWord >> 8 & 3;
                // Only group, team, target group and appear turn are decoded for troops. The role,
                // item kind and item count nibbles stay unread.
                tr.targetIndex = tr.mapWord >> 14 & 0x3f;
                tr.appearTurn = tr.mapWord >> 28 & 0xf;
                if(tr.appearTurn == 10)
                    tr.appearTurn = 99;
                BattleCanvas.log((new StringBuffer()).append("army").append(tr.unitId).append(";").append(tr.groupIndex).append(";").append(tr.team).append(";").append(tr.targetIndex).toString());
                if(units[i].appearTurn == 0)
                    setCell(col, row, frame + 5, i + 1);
                BattleCanvas.log((new StringBuffer()).append("army").append(units[i].unitType).toString());
            } else
            {
                // Kinds above 84 are items: kind 100 builds ItemSprite type 0, and any other kind
                // builds type 1, at the record's frame and cell.
                if(kind == 100)
                    units[i] = ItemSprite.create(0, frame, col, row);
                else
                    units[i] = ItemSprite.create(1, frame, col, row);
                BattleCanvas.log((new StringBuffer()).append("city").append(units[i].unitType).toString());
            }
        }

        BattleCanvas.log((new StringBuffer()).append("gennum=").append(BattleMap.generalCount).append(";playNum=").append(GameUtil.canvas.playerCount).append(";eneNum=").append(GameUtil.canvas.enemyCount).append(";assnum=").append(GameUtil.canvas.allyCount).toString());
        // One row per general. Each group index in the data must be below generalCount, because
        // assignUnitGroups indexes these rows by group. Row layout: [0] general id + 1, [1..4]
        // troop ids + 1, [5] member count, [6] set to 2 when the group is hidden.
        battleCanvas.formationSlots = new int[BattleMap.generalCount][8];
        // Order matters: assignUnitGroups needs the rows allocated above, and updateUnitTargets
        // reads slot 0 of the rows it fills.
        assignUnitGroups();
        updateUnitTargets();
        // Per-battle scratch state on the canvas is replaced on every load.
        battleCanvas.dirs = new int[3];
        battleCanvas.attackParams = new int[6];
        battleCanvas.followUp = 0;
        battleCanvas.effects = new Vector();
    }

    /**
     * A general (unitKind 0) takes slot 0 of its group row. A troop (unitKind 1) takes the first
     * empty slot of 1..4, and column 5 counts the members. A troop that finds all four slots
     * filled is left out of the row.
     */
    private void assignUnitGroups()
    {
        for(int index = 0; index < BattleMap.unitCount; index++)
        {
            MapUnit unit = units[index];
            BattleCanvas.log((new StringBuffer()).append("itemId=").append(unit.unitType).append(";type=").append(unit.unitKind).toString());
            // A unit with a nonzero appear turn hides its whole group unless its kind is 3.
            if(unit.unitKind != 3 && unit.appearTurn > 0)
            {
                BattleCanvas.log((new StringBuffer()).append("\u4E0D\u663E\u793A\u7684\u90E8\u961F=").append(index).toString());
                // Marks the whole group as hidden. updateUnitTargets turns this into visible =
                // false for every member.
                GameUtil.canvas.formationSlots[unit.groupIndex][6] = 2;
            }
            if(unit.unitKind == 0)
            {
                BattleCanvas.log((new StringBuffer()).append("igid=").append(unit.groupIndex).append(";").append(unit.unitId).append(";").append(unit.team).toString());
                // The value is looked up in BattleAi.extraIds by group index, so all members of a
                // group get the same value.
                units[index].lastAttackTurn = BattleAi.extraIds[units[index].groupIndex];
                units[index].slotIndex = 0;
                battleCanvas.formationSlots[unit.groupIndex][0] = unit.unitId + 1;
                battleCanvas.formationSlots[unit.groupIndex][5]++;
                battleCanvas.formationSlots[unit.groupIndex][7] = 0;
            } else
            if(unit.unitKind == 1)
            {
                BattleCanvas.log((new StringBuffer()).append("actor").append(index).append("=").append(unit.groupIndex).append(";;").append(unit.unitId).append(";type=").append(unit.unitKind).toString());
                for(int slot = 1; slot < 5; slot++)
                {
                    if(battleCanvas.formationSlots[unit.groupIndex][slot] != 0)
                        continue;
                    BattleCanvas.log((new StringBuffer()).append(unit.unitId).append(" in group=").append(slot).toString());
                    units[index].lastAttackTurn = BattleAi.extraIds[units[index].groupIndex];
                    units[index].slotIndex = slot;
                    battleCanvas.formationSlots[unit.groupIndex][slot] = unit.unitId + 1;
                    battleCanvas.formationSlots[unit.groupIndex][5]++;
                    break;
                }

            }
        }

    }

    /**
     * For teams other than 0, the group number in targetIndex becomes the id + 1 of that group's
     * general, or 0 if the group has none. For example, target group 3 with general unitId 7
     * becomes 8.
     */
    private void updateUnitTargets()
    {
        for(int index = 0; index < units.length; index++)
        {
            if(units[index].team != 0)
                units[index].targetIndex = battleCanvas.formationSlots[units[index].targetIndex][0];
            if(battleCanvas.formationSlots[units[index].groupIndex][6] == 2)
                units[index].visible = false;
        }

    }

    /**
     * x and y are the scroll offset in pixels. The window starts one tile before the first visible
     * tile and spans viewWidth / tileWidth columns. For example, x = 50, 22 px tiles and viewWidth
     * 284 give columns 1..12.
     */
    final void drawMapAt(int x, int y)
    {
        int firstCol;
        int lastCol = (firstCol = GameUtil.floorDiv(x, BattleMap.tileWidth) - 1) + viewWidth / BattleMap.tileWidth - 1;
        int firstRow;
        int lastRowIndex = (firstRow = GameUtil.floorDiv(y, BattleMap.tileHeight) - 1) + viewHeight / BattleMap.tileHeight - 1;
        if(redrawPending)
        {
            redrawPending = false;
            drawTiles(bufferGraphics, firstCol, firstRow, lastCol, lastRowIndex);
            lastColumn = firstCol;
            lastRow = firstRow;
        }
        // Only newly exposed columns are repainted. Moving right from column 1 to 3 paints lastCol
        // − 1..lastCol, and moving left paints firstCol..lastColumn − 1.
        if(lastColumn != firstCol)
        {
            int from;
            int to;
            if(lastColumn < firstCol)
            {
                from = lastCol - (firstCol - lastColumn) + 1;
                to = lastCol;
            } else
            {
                from = firstCol;
                to = lastColumn - 1;
            }
            drawTiles(bufferGraphics, from, firstRow, to, lastRowIndex);
            lastColumn = firstCol;
        }
        // Rows are handled the same way, across the full, already updated column range.
        if(lastRow != firstRow)
        {
            int from;
            int to;
            if(lastRow < firstRow)
            {
                from = lastRowIndex - (firstRow - lastRow) + 1;
                to = lastRowIndex;
            } else
            {
                from = firstRow;
                to = lastRow - 1;
            }
            drawTiles(bufferGraphics, firstCol, from, lastCol, to);
            lastRow = firstRow;
        }
        // the buffer wraps around, so the visible area may need up to four blits
        int startX = GameUtil.positiveMod(x, viewWidth);
        int startY = GameUtil.positiveMod(y, viewHeight);
        int endX = GameUtil.positiveMod(x + battleCanvas.viewport.width, viewWidth);
        int endY = GameUtil.positiveMod(y + battleCanvas.viewport.height, viewHeight);
        // Each branch tests whether the viewport crosses the buffer's seam on each axis. For
        // example, viewWidth 284, viewport 240 and x = 100 give startX 100 and endX 56, so the
        // view is blitted as 184 px from buffer x 100 plus 56 px from buffer x 0.
        if(endX > startX)
        {
            if(endY > startY)
            {
                blitBuffer(0, 0, battleCanvas.viewport.width, battleCanvas.viewport.height, startX, startY);
            } else
            {
                blitBuffer(0, 0, battleCanvas.viewport.width, battleCanvas.viewport.height - endY, startX, startY);
                blitBuffer(0, battleCanvas.viewport.height - endY, battleCanvas.viewport.width, endY, startX, 0);
            }
        } else
        if(endY > startY)
        {
            blitBuffer(0, 0, battleCanvas.viewport.width - endX, battleCanvas.viewport.height, startX, startY);
            blitBuffer(battleCanvas.viewport.width - endX, 0, endX, battleCanvas.viewport.height, 0, startY);
        } else
        {
            blitBuffer(0, 0, battleCanvas.viewport.width - endX, battleCanvas.viewport.height - endY, startX, startY);
            blitBuffer(0, battleCanvas.viewport.height - endY, battleCanvas.viewport.width - endX, endY, startX, 0);
            blitBuffer(battleCanvas.viewport.width - endX, 0, endX, battleCanvas.viewport.height - endY, 0, startY);
            blitBuffer(battleCanvas.viewport.width - endX, battleCanvas.viewport.height - endY, endX, endY, 0, 0);
        }
    }

    /**
     * Each cell lands at its map pixel modulo the buffer size, and the x and y positions step back
     * by the buffer size when they pass its edge.
     */
    private void drawTiles(Graphics g, int fromCol, int fromRow, int toCol, int toRow)
    {
        int width = BattleMap.tileWidth;
        int height = BattleMap.tileHeight;
        int startX = GameUtil.positiveMod(fromCol * width, viewWidth);
        int drawY = GameUtil.positiveMod(fromRow * height, viewHeight);
        for(int row = fromRow; row <= toRow; row++)
        {
            int drawX = startX;
            for(int col = fromCol; col <= toCol; col++)
            {
                // The clip is reset for every tile because drawTileImage narrows it with clipRect.
                g.setClip(0, 0, viewWidth, viewHeight);
                // Layer 1 ids are 1-based, so id 0 (and every off-map cell, which reads 0) becomes
                // -1 and is filled black.
                drawTileImage(g, getCell(col, row, 1) - 1, drawX, drawY, width, height, 0, 0);
                if((drawX += width) >= viewWidth)
                    drawX -= viewWidth;
            }

            if((drawY += height) >= viewHeight)
                drawY -= viewHeight;
        }

    }

    /**
     * The clip is narrowed to the target cell, and the whole sheet is drawn shifted so that only
     * tile n shows. For example, tile 23 with 10 tiles per row and 22 px tiles is drawn at (x −
     * 66, y − 44).
     */
    final void drawTileImage(Graphics g, int tile, int x, int y, int width, int height,
                             int unusedX, int unusedY)
    {
        g.clipRect(x, y, width, height);
        if(tile < 0)
        {
            g.setColor(0);
            g.fillRect(x, y, width, height);
        } else
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(tileImage, x - tile % tilesPerRow * width, y - tile / tilesPerRow * height, 20);
        }
    }

    /**
     * Screen pixel (x, y) shows buffer pixel (offsetX, offsetY), and the clip limits the copy to
     * width × height.
     */
    private void blitBuffer(int x, int y, int width, int height, int offsetX, int offsetY)
    {
        BattleCanvas.graphics.setClip(x, y, width, height);
        BattleCanvas.graphics.drawImage(viewBuffer, x - offsetX, y - offsetY, 20);
    }

    /**
     * Returns the shared point with width and height zeroed. For example, column 3 with 22 px
     * tiles gives x = 66 + 11 = 77.
     */
    public static Point cellCenter(int col, int row)
    {
        Point point = BattleMap.point;
        BattleMap.point.height = 0;
        point.width = 0;
        point.y = 0;
        point.x = 0;
        BattleMap.point.x = col * BattleMap.tileWidth + (BattleMap.tileWidth >> 1);
        BattleMap.point.y = row * BattleMap.tileHeight + (BattleMap.tileHeight >> 1);
        return BattleMap.point;
    }

    static boolean inBounds(int col, int row)
    {
        if(col >= 0 && row >= 0 && col < BattleMap.mapWidth && row < BattleMap.mapHeight)
            return true;
        else
            return false;
    }

    /**
     * Returns the top nibble of the cell's int, which is the high half of layer 8. The mask drops
     * the sign extension, so the result is always 0..15.
     */
    static int getTerrainElevation(int col, int row)
    {
        return GameUtil.canvas.map.terrainValues[row * BattleMap.mapWidth + col] >> 24 >> 4 & 255 & 15;
    }

    /**
     * For example, low 3 and high 5 pack to 0x53, which is 83. Bits above each nibble are
     * discarded.
     */
    static int packNibbles(int low, int high)
    {
        int packed = 0;
        packed |= low & 15;
        packed |= (high & 15) << 4;
        return packed;
    }

    /**
     * Writes to off-map cells are dropped. Each value is masked to its field width, so layer 3
     * given 70 stores 6. Any layer outside 1..8 does nothing.
     */
    static void setCell(int col, int row, int layer, int value)
    {
        if(!inBounds(col, row))
            return;
        switch(layer)
        {
            case 1:
                GameUtil.canvas.map.tileIds[row * BattleMap.mapWidth + col] = (byte)value;
                break;

            case 2:
                // Mask 1008 is 0x3F0 (bits 4..9), and 64512 is 0xFC00 (bits 10..15).
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] &= ~15;
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] |= value & 15;
                break;

            case 3:
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] &= ~1008;
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] |= (value & 63) << 4;
                break;

            case 4:
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] &= ~64512;
                GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] |= (value & 63) << 10;
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                // layers 5..8 are the four bytes of the cell's int value
                GameUtil.canvas.map.terrainValues[row * BattleMap.mapWidth + col] &= ~(255 << (layer - 5 << 3));
                GameUtil.canvas.map.terrainValues[row * BattleMap.mapWidth + col] |= (value & 255) << (layer - 5 << 3);
                break;

            default:
                break;
        }
    }

    /**
     * On the map, each layer reads back the field that setCell writes. Off the map, layer 2
     * returns -1 so callers can tell the edge apart from an open cell, and every other layer
     * returns 0.
     */
    static int getCell(int col, int row, int layer)
    {
        int value = 0;
        if(inBounds(col, row))
            switch(layer)
            {
                case 1:
                    value = GameUtil.canvas.map.tileIds[row * BattleMap.mapWidth + col] & 255;
                    break;

                case 2:
                    value = GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] & 15;
                    break;

                case 3:
                    value = GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] >> 4 & 63;
                    break;

                case 4:
                    // The shift on the short sign-extends, but the 63 mask keeps only the six
                    // field bits.
                    value = GameUtil.canvas.map.terrainFlags[row * BattleMap.mapWidth + col] >> 10 & 63;
                    break;

                case 5:
                case 6:
                case 7:
                case 8:
                    value = GameUtil.canvas.map.terrainValues[row * BattleMap.mapWidth + col] >> (layer - 5 << 3) & 255;
                    break;

                default:
                    break;
            }
        else
            switch(layer)
            {
                case 2:
                    value = -1;
                    break;

                default:
                    break;
            }
        return value;
    }

    /**
     * mapCol and mapRow are recomputed from the pixel centre. For on-map cells this gives back the
     * same column and row.
     */
    public static void placeUnit(MapUnit unit, int col, int row)
    {
        // tileIndex is the row-major index of the same cell in the layer arrays.
        unit.mapCol = col;
        unit.mapRow = row;
        unit.tileIndex = row * mapWidth + col;
        cellCenter(col, row);
        int centerX = point.x;
        int centerY = point.y;
        unit.mapCol = centerX / tileWidth;
        unit.mapRow = centerY / tileHeight;
        unit.setPosition(centerX, centerY);
    }

    /**
     * layer is relative. For example, 2 clears cell layer 7, which findUnitAt reads.
     */
    public static void resetCell(int col, int row, int layer)
    {
        setCell(col, row, layer + 5, 0);
    }

    /**
     * The layer argument is ignored. Layer 7 is always read, and it holds ids only for units whose
     * frame is 2.
     */
    public static MapUnit findUnitAt(int col, int row, int layer)
    {
        return getUnitById(getCell(col, row, 7));
    }

    /**
     * Ids are 1-based, so 0 or any id above unitCount gives null. A unit whose state is 17 is also
     * reported as absent.
     */
    public static MapUnit getUnitById(int id)
    {
        if(id <= 0 || id > BattleMap.unitCount)
            return null;
        if(GameUtil.canvas.map.units[id - 1].state == 17)
            return null;
        else
            return GameUtil.canvas.map.units[id - 1];
    }

    /**
     * Index 0 and out-of-range indices return 0, the same value as reserved entry 0.
     */
    static int getEventId(int index)
    {
        if(index > 0 && index <= eventCount)
            return eventIds[index];
        else
            return 0;
    }

    /**
     * Bits 4..15 of the code. For example, 0x12345 gives 0x234.
     */
    static int extractBlock(int code)
    {
        return code >> 4 & 0xfff;
    }

    /**
     * Bits 16..31 of the code. For example, 0x12345 gives 0x1.
     */
    static int extractHigh(int code)
    {
        return code >> 16 & 0xffff;
    }

    private boolean isQueueEmpty()
    {
        if(queueHead == queueTail)
            return true;
        else
            return false;
    }

    /**
     * If tail is one slot behind head, the queue is full and the cell is dropped without being
     * marked.
     */
    private void enqueue(short cell)
    {
        if((queueHead + queueCapacity - 1) % queueCapacity == queueTail)
            return;
        // The cell index is unpacked and repacked before bit 15 is set in its flags.
        int c = unpackCol(cell);
        int r = unpackRow(cell);
        int index = packCell(c, r);
        // bit 15 marks a cell as queued
        searchFlags[index] &= ~0x8000;
        searchFlags[index] |= 0x8000;
        queueCells[queueTail] = cell;
        queueTail = (queueTail + 1) % queueCapacity;
    }

    private void markVisited(int c, int r)
    {
        int cell = packCell(c, r);
        // The mask clears bit 14 before it is set, leaving the parent and queued bits as they
        // were.
        searchFlags[cell] &= 0xffffbfff;
        searchFlags[cell] |= 0x4000;
    }

    private void setParent(int c, int r, int pc, int pr)
    {
        // parent column in bits 7..13, parent row in bits 0..6
        int cell = packCell(c, r);
        // 0xffffc07f clears bits 7..13 and 0xffffff80 clears bits 0..6. Coordinates above 127 keep
        // only their low seven bits.
        searchFlags[cell] &= 0xffffc07f;
        searchFlags[cell] |= (pc & 127) << 7;
        searchFlags[cell] &= 0xffffff80;
        searchFlags[cell] |= pr & 127;
    }

    private int getParentCol(int c, int r)
    {
        return searchFlags[packCell(c, r)] >> 7 & 127;
    }

    private int getParentRow(int c, int r)
    {
        return searchFlags[packCell(c, r)] & 127;
    }

    /**
     * The index is cast to short. The unpack methods mask with 0xffff, so indices up to 65535
     * survive the cast.
     */
    private static short packCell(int c, int r)
    {
        return (short)(r * mapWidth + c);
    }

    private static int unpackCol(short cell)
    {
        return (cell & 0xffff) % mapWidth;
    }

    private static int unpackRow(short cell)
    {
        return (cell & 0xffff) / mapWidth;
    }

    /**
     * Breadth-first search over orthogonal neighbours. The goal is tested as soon as it appears as
     * a neighbour, before any blocking check, so its own terrain and occupant never stop a route.
     * Each call allocates a new queue and flag array.
     */
    final short[] findPath(int fromC, int fromR, int toC, int toR)
    {
        if(fromC == toC && fromR == toR)
            return null;
        queueCapacity = cellCount;
        queueCells = new short[queueCapacity];
        queueTail = queueHead = 0;
        searchFlags = new short[cellCount];
        startCellX = fromC;
        startCellY = fromR;
        short startCell = packCell(fromC, fromR);
        goalCellX = toC;
        goalCellY = toR;
        enqueue(startCell);
        do
        {
            if(isQueueEmpty())
                break;
            short cell;
            if(isQueueEmpty())
            {
                cell = 0;
            } else
            {
                cell = queueCells[queueHead];
                queueHead = (queueHead + 1) % queueCapacity;
            }
            int c = unpackCol(cell);
            int r = unpackRow(cell);
            // A cell is marked visited when it is taken from the queue, so it is never expanded
            // twice.
            markVisited(c, r);
            for(int d = 0; d < 4; d++)
            {
                int nc = c + dirX[d];
                int nr = r + dirY[d];
                if(!inBounds(nc, nr))
                    continue;
                if(nc == goalCellX && nr == goalCellY)
                {
                    setParent(nc, nr, c, r);
                    // Walks the parent links from the goal back to the start, counting both
                    // endpoints. The start's parent is never read.
                    int pathLen = 0;
                    int tc = goalCellX;
                    int tr = goalCellY;
                    for(pathLen++; tc != startCellX || tr != startCellY;)
                    {
                        int pc = getParentCol(tc, tr);
                        tr = getParentRow(tc, tr);
                        tc = pc;
                        pathLen++;
                    }

                    // each step packs the column in the high byte and the row in the low byte
                    short path[] = new short[pathLen];
                    // For example, a straight route from (2,2) to (4,2) yields length 3: 0x0202,
                    // 0x0302, 0x0402.
                    tc = goalCellX;
                    tr = goalCellY;
                    for(int i = pathLen - 1; i >= 0; i--)
                    {
                        path[i] = 0;
                        path[i] |= (tc & 255) << 8;
                        path[i] |= tr & 255;
                        int pc = getParentCol(tc, tr);
                        tr = getParentRow(tc, tr);
                        tc = pc;
                    }

                    searchFlags = null;
                    queueCells = null;
                    return path;
                }
                // Neighbours already visited or already queued are skipped.
                if((searchFlags[packCell(nc, nr)] >> 14 & 1) == 1 || (searchFlags[packCell(nc, nr)] >> 15 & 1) == 1)
                    continue;
                boolean blocked = false;
                int terrType = 0;
                // Terrain classes 10 and 11 on layer 3 block every unit.
                if((terrType = getCell(nc, nr, 3)) == 10 || terrType == 11)
                {
                    blocked = true;
                } else
                {
                    // The mover is units[canvas.activeIndex], so that index must name the unit
                    // being routed.
                    MapUnit unit = GameUtil.canvas.map.units[GameUtil.canvas.activeIndex];
                    MapUnit other;
                    // Class 8 blocks only movers whose reachable flag is cleared, such as
                    // already-acted units on stage 5.
                    if(terrType == 8 && !unit.reachable)
                        blocked = true;
                    else
                    if((other = findUnitAt(nc, nr, 2)) != null)
                    {
                        // Team 1 and the other teams block each other, while teams 0, 2 and 3 pass
                        // through one another.
                        if(unit.team == 1 && other.team != 1 || unit.team != 1 && other.team == 1)
                            blocked = true;
                    }
                }
                if(!blocked)
                {
                    short next = packCell(nc, nr);
                    setParent(nc, nr, c, r);
                    enqueue(next);
                } else
                {
                    // Blocked cells are marked visited so that later neighbours do not test them
                    // again.
                    markVisited(nc, nr);
                }
            }

        } while(true);
        // The queue has drained without reaching the goal.
        return null;
    }

    /**
     * Decodes the row from a findPath step.
     */
    static int lowByte(short value)
    {
        return value & 0xff;
    }

    /**
     * Decodes the column from a findPath step. For example, 0x0302 gives column 3 and, through
     * lowByte, row 2.
     */
    static int highByte(short value)
    {
        return value >> 8 & 0xff;
    }

}
