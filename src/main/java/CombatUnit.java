/**
 * Represents a map unit in battle: it draws itself, works out combat damage against another unit
 * in the world's unit array, and checks which tactics it knows. computeDamage writes its results
 * into the damageValue field of both this unit and the target rather than returning them. Stages 3
 * and 7 go through checkSpecialHit first, which can settle the exchange and skip the general
 * formula.
 */
public final class CombatUnit extends MapUnit {
    int baseTacticPower;
	int baseCommandRange;
	int baseSkillBonus;
	int baseSkillCount;
	int tacticPower;
	int commandRange;
    int skillBonus;
    int skillCount;
	int troopKind;
	int maxHealth;
	int attackPower;
	int defensePower;
	int pendingDamage;
	int[] tacticIds;
	int[] linkedIndices;
	int itemKind;
	int itemCount;
	int[] altDefeatStages;
    int defeatText;
    int altDefeatText;
	static int statRowBase;

	public CombatUnit(int resId, int aniId) {
        super(resId, 0);
    }

	/**
	 * Draws the shadow first and then the sprite, shifted by the viewport so world coordinates
	 * become screen coordinates. Any exception is printed and drawing stops for this frame.
	 */
	final void drawOnMap() {
		try
		{
			drawShadow();
			draw(true, paletteSlot, posX - GameUtil.canvas.viewport.x, posY - GameUtil.canvas.viewport.y);
			// The animation keeps looping only in states 0, 2, 3 and 4. In other states the
			// sequence is not advanced here.
			if (state == 0 || state == 2 || state == 4 || state == 3)
				loopSequence();
			// During action 7, a cursor in state 2 on this unit's cell is redrawn on top of the
			// unit so the unit does not hide it.
			if (BattleCanvas.currentAction == 7 && GameUtil.canvas.cursor.state == 2 && GameUtil.canvas.cursor.mapCol == mapCol && GameUtil.canvas.cursor.mapRow == mapRow)
				GameUtil.canvas.cursor.drawOnMap();
			if (effectSprite != null)
			{
				effectSprite.draw(false, 0, effectSprite.posX - GameUtil.canvas.viewport.x, effectSprite.posY - GameUtil.canvas.viewport.y);
				if (effectSprite.seqId == 15 || effectSprite.seqId == 6)
					loopSequence();
				// The effect sprite is dropped once it finishes, so it is drawn only until its
				// sequence ends.
				if (effectSprite.finished)
					effectSprite = null;
			}
            return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Both damage values are reset first, so any earlier result is cleared even when a special hit
     * decides the exchange.
     */
    public final void computeDamage(int target, int mode) {
        BattleCanvas.log("hurtMathLogic");
        damageValue = 0;
        GameUtil.canvas.world.units[target].damageValue = 0;
        BattleCanvas.skipDefeatSpeech = false;
        boolean skill = false;
        // On stages 3 and 7 a matching type pair decides the exchange outright and the formula
        // below is skipped.
        if (BattleCanvas.stageNumber == 3)
        {
            skill = checkSpecialHit(0, target, 2, 43);
            if (!skill) {
                skill = checkSpecialHit(1, target, 43, 2);
            }
        }
        else if (BattleCanvas.stageNumber == 7)
        {
            skill = checkSpecialHit(0, target, 14, 2);
            if (!skill) {
                skill = checkSpecialHit(1, target, 2, 14);
            }
            // A special hit on stage 7 also sets the flag that skips the defeat speech. Stage 3
            // leaves that flag false.
            if (skill)
                BattleCanvas.skipDefeatSpeech = true;
        }
        if (!skill)
        {
            int myWait = 0;
            int tileWait = 0;
            int myHp;
            int tileHp;
            // The target's strengthPercent and hp are used only when its unitKind is 1. Any other
            // kind counts as 100 for both.
            if (GameUtil.canvas.world.units[target].unitKind == 1)
            {
                myHp = GameUtil.canvas.world.units[target].strengthPercent;
                tileHp = GameUtil.canvas.world.units[target].hp;
            }
            else
            {
                myHp = 100;
                tileHp = 100;
            }
            int attackScale = percentTable[0];
            int myHitScale = percentTable[3];
            int myBlockAdd = getTerrainBonus();
            int tileBlockAdd = GameUtil.canvas.world.units[target].getTerrainBonus();
            int counterAddHurt = 0;
            if (mode == 0)
            {
                int chance = GameUtil.nextRandom(100);
                // In mode 0 the skill bonus is added only when the random roll is at or below
                // baseSkillCount and skillCount is still positive.
                if (chance <= baseSkillCount && skillCount > 0)
                    counterAddHurt = skillBonus;
            }
            else if (GameUtil.canvas.attackPartId == 7)
                counterAddHurt = 0;
            else if (GameUtil.canvas.attackPartId == 8)
                counterAddHurt = 0 - (attack >> 2);
            else
                counterAddHurt = attack >> 1;
            int critHurt = 0;
            // Hurt state 2 adds half the target's baseDefense to its defence term, lowering the
            // damage it takes.
            if (GameUtil.canvas.world.units[target].hurtState == 2)
                critHurt = GameUtil.canvas.world.units[target].baseDefense >> 1;
            // damage dealt to the target, and the counter damage taken back
            GameUtil.canvas.world.units[target].damageValue = GameUtil.percentOf(GameUtil.percentOf(120 * (attack + counterAddHurt) * 100, attackScale) / GameUtil.percentOf((100 + GameUtil.canvas.world.units[target].defense + critHurt) * myHp, myBlockAdd + 100), 80);
            // Counter damage to this unit is computed only when the target's hurtState is 0.
            // Otherwise this unit's damageValue stays 0.
            if (GameUtil.canvas.world.units[target].hurtState == 0)
                damageValue = GameUtil.percentOf(GameUtil.percentOf((tileHp + 20) * GameUtil.canvas.world.units[target].attack * myHp, myHitScale) / GameUtil.percentOf((100 + defense) * 100, tileBlockAdd + 100), 80);
        }
    }

	final boolean checkSpecialHit(int eff, int target, int ownType, int targetType) {
		// The type arguments are 1-based and unitType is 0-based, so passing 2 matches unitType 1.
		if (unitType == ownType - 1 && GameUtil.canvas.world.units[target].unitType == targetType - 1)
		{
			// With eff 0 the target takes the fixed 100 and this unit takes none. Any other eff
			// reverses this.
			if (eff == 0)
			{
				GameUtil.canvas.world.units[target].damageValue = 100;
				damageValue = 0;
			}
			else
			{
				GameUtil.canvas.world.units[target].damageValue = 0;
				damageValue = 100;
			}
			return true;
		}
		return false;
	}

	public final boolean knowsTactic(int index) {
		if (tacticIds.length <= 0)
			return false;
		for (int i = 0; i < tacticIds.length; i++)
		{
			// Stored ids are 1-based, so index 4 matches a stored 5.
			if (index == tacticIds[i] - 1)
				return true;
		}
		return false;
	}
}
