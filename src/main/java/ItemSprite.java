/**
 * Item on the battle map, unitKind 3: create picks resource 4 for unitType 0 and resource 12
 * otherwise, both at sequence 0, then places it; drawOnMap draws it relative to the viewport,
 * printing any exception.
 */
public final class ItemSprite extends MapUnit {
    private ItemSprite(int resId, int aniId) {
        super(resId, 0);
        unitKind = 3;
    }

    static ItemSprite create(int unitType, int frameBase, int x, int y) {
        ItemSprite item;

        if (unitType == 0) {
            item = new ItemSprite(4, 0);
        } else {
            item = new ItemSprite(12, 0);
        }

        item.unitType = unitType;
        item.frameBase = frameBase;
        BattleMap.placeUnit(item, x, y);
        return item;
    }

    final void drawOnMap() {
        try {
            draw(false, 0, posX - GameUtil.canvas.viewport.x, posY - GameUtil.canvas.viewport.y);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }
}
