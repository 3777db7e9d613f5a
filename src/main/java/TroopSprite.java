/**
 * Combat unit on the battle map. computeDamage fills damageValue on both this unit and a target
 * from attack, defence, strength, terrain and friend lists; refreshCommandBonus adds or removes a
 * 25-point strength bonus as the unit enters or leaves a command cell; drawOnMap draws shadow,
 * palette-coloured body, cursor and a one-shot effect.
 */
public final class TroopSprite extends MapUnit {
    boolean inGroup;
    /**
     * Unit types this troop lists; computeDamage checks the target's type against it.
     */
    int[] friendIds;

    public TroopSprite(int resId, int aniId)
    {
        super(resId, 0);
    }

    public final void computeDamage(int targetIndex)
    {
        // Both values start at 0, so the counter damage stays 0 whenever the target is not in
        // hurtState 0.
        damageValue = 0;
        GameUtil.canvas.world.units[targetIndex].damageValue = 0;

        int targetType = 0;
        int targetHp = 0;
        int targetCost = 0;
        // Only a target of unitKind 1 supplies its type, hp and strength; any other counts as type
        // -1 with 100 for both, and the friend checks are skipped.
        if(GameUtil.canvas.world.units[targetIndex].unitKind==1)
        {
            targetType = GameUtil.canvas.world.units[targetIndex].unitType;
            targetHp = GameUtil.canvas.world.units[targetIndex].hp;
            targetCost = GameUtil.canvas.world.units[targetIndex].strengthPercent;
        }
        else
        {
        	targetType=-1;
            targetHp = 100;
            targetCost = 100;
        }

        int attackerAdjust = percentTable[0];
        int defenderAdjust = percentTable[3];

        if(targetType!=-1)
        {
            boolean hasBuff = false;
            if (friendIds != null)
            {
                for(int i=0; i<friendIds.length; i++)
                {
                    if(targetType==friendIds[i])
                    {
                     hasBuff = true;
                     break;
                    }
                }
            }

            // A unitKind 1 target must be a TroopSprite for this cast. Adjustments switch to
            // entries 2 and 4 only when the attacker does not list the target's type and the
            // target lists the attacker's; if the attacker lists the target, or the target has no
            // list, both become 100.
            if ((!hasBuff) && (((TroopSprite) GameUtil.canvas.world.units[targetIndex]).friendIds != null))
            {
                for(int i=0; i<((TroopSprite) GameUtil.canvas.world.units[targetIndex]).friendIds.length; i++)
                {
                    if (unitType == ((TroopSprite) GameUtil.canvas.world.units[targetIndex]).friendIds[i])
                    {
                        attackerAdjust = percentTable[2];
                        defenderAdjust = percentTable[4];
                        break;
                    }
                }
            }
            else
            {
                attackerAdjust = 100;
                defenderAdjust = 100;
            }
        }

        int attackerTerrainBonus = getTerrainBonus();
        int defenderTerrainBonus = GameUtil.canvas.world.units[targetIndex].getTerrainBonus();
        int flankBonus = 0;
        // A target in hurtState 2 adds twice its baseDefense to its defence term.
        if(GameUtil.canvas.world.units[targetIndex].hurtState==2)
        {
            flankBonus = GameUtil.canvas.world.units[targetIndex].baseDefense<<1;
        }

        // Damage to the target: attacker hp plus 20, attack and strength scaled by attackerAdjust,
        // divided by target defence plus 100 plus flankBonus times target strength scaled by the
        // attacker's terrain bonus plus 100, then scaled by 80 through percentOf.
        GameUtil.canvas.world.units[targetIndex].damageValue = GameUtil.percentOf(
                GameUtil.percentOf((hp + 20) * attack * strengthPercent,
                        attackerAdjust) / GameUtil.percentOf(
                        (GameUtil.canvas.world.units[targetIndex].defense + 100 + flankBonus) * targetCost,
                        attackerTerrainBonus + 100), 80);

        if(GameUtil.canvas.world.units[targetIndex].hurtState==0)
        {
        // The counter mirrors the formula with the target's figures and defenderAdjust, set
        // against this unit's defence scaled by the target's terrain bonus.
        damageValue = GameUtil.percentOf(GameUtil.percentOf((targetHp + 20) * GameUtil.canvas.world.units[targetIndex].attack * targetCost,
                defenderAdjust) / GameUtil.percentOf((100 + defense) * strengthPercent,
                defenderTerrainBonus + 100), 80);
        }
    }

    public final void refreshCommandBonus() {
        if(GameUtil.canvas.commandGrid==null)
        {
            BattleCanvas.log("null");
        }
        else
        {
        // Logs the command cell value at this unit's position; mapRow and mapCol must lie inside
        // commandGrid whenever it exists.
        BattleCanvas.log("cxcy="+GameUtil.canvas.commandGrid[mapRow][mapCol]+";b_InGroup="+inGroup);
        }
        // inGroup makes the bonus apply once per entry. Entering at strengthPercent 90 clamps it to
        // 100; leaving then gives 75, not 90.
        if(GameUtil.canvas.commandGrid!=null&&GameUtil.canvas.commandGrid[mapRow][mapCol]>0&&
         (!inGroup))
        {
            inGroup = true;
            strengthPercent += 25;
            if(strengthPercent>100)
            {
                strengthPercent = 100;
            }
        }
        else if((GameUtil.canvas.commandGrid==null||
                GameUtil.canvas.commandGrid[mapRow][mapCol]<=0)&&inGroup)
        {
            inGroup = false;
            strengthPercent -= 25;
            if(strengthPercent<0)
            {
                strengthPercent = 0;
            }
        }
    }

    final void drawOnMap() {
        try
        {
            // The shadow goes first so the body covers it; draw runs with usePalette true, so
            // paletteSlot picks the sheet.
            drawShadow();
            draw(true, paletteSlot, posX - GameUtil.canvas.viewport.x,
                    posY - GameUtil.canvas.viewport.y);
            // Looping states restart their sequence once it finishes; other states hold the last
            // frame.
            if (state == 0 || state == 2
                    || state == 4 || state == 3)
            {
                loopSequence();
            }

            // The cursor is drawn again over the unit when it sits on this unit's cell during
            // action 7 with cursor state 2.
            if (BattleCanvas.currentAction == 7
                    && GameUtil.canvas.cursor.state == 2
                    && (GameUtil.canvas.cursor.mapCol == mapCol && GameUtil.canvas.
                    cursor.mapRow == mapRow))
            {
                GameUtil.canvas.cursor.drawOnMap();
            }

            if (effectSprite != null)
            {
                // The effect is drawn at its own position with usePalette false, so it keeps its
                // own sheet.
                effectSprite.draw(false, paletteSlot,
                        effectSprite.posX - GameUtil.canvas.viewport.x,
                        effectSprite.posY - GameUtil.canvas.viewport.y);
                if (effectSprite.seqId == 15
                        || effectSprite.seqId == 6)
                {
                    loopSequence();
                }

                // Dropping the effect once finished plays it a single time.
                if (effectSprite.finished)
                {
                    effectSprite = null;
                }
            }
        }
        catch (Exception e)
        {
            // A failure prints its trace and skips the rest of this unit's drawing.
            e.printStackTrace();
        }
    }
}
