/**
 * A tactic or item effect played over one target from effect record 8. state is 1 while the
 * animation runs and 0 once it has ended, which checkHurtFinished waits for.
 */
public final class MagicEffect extends AnimatedObject {
    int state;

    /**
     * target is a unit index, or 200 + row * mapWidth + col for a ground cell.
     */
    public MagicEffect(int target) {
        super(8, 3);
        state = 1;
        if (target >= 200) {
            Point centre = BattleMap.cellCenter((target - 200) % BattleMap.mapWidth, (target - 200) / BattleMap.mapWidth);
            setPosition(centre.x, centre.y);
        } else {
            setPosition(GameUtil.canvas.world.units[target].posX, GameUtil.canvas.world.units[target].posY);
        }
    }

    final void drawOnMap() {
        draw(false, 0, posX - GameUtil.canvas.viewport.x, posY - GameUtil.canvas.viewport.y);
        if (finished) {
            state = 0;
        }
    }
}
