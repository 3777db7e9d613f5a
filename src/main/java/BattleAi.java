import java.util.Vector;

public final class BattleAi {

	/**
	 * Movement left after paying the start tile's terrain cost. It is the budget given to
	 * walkActiveUnit when the unit must move before attacking.
	 */
	private static int remainingMove;
	static int lossGeneralCount;
	static int keyGeneralCount;
	static int enemyLeaderId;
	static int[] lossGeneralIds;
	static int[] keyGeneralIds;
	/**
	 * attackRangeMap and moveMap are rebuilt in takeTurn for the acting unit and are indexed
	 * [row][col]. A cell counts when its value is above 0.
	 */
	private static int[][] attackRangeMap;
	private static int[][] moveMap;
	private static int[] stageData;
	private static int currentIndex;
	private static int keyGeneralId;
	static int aiRoutine;
	static int moveStyle;
	private static MapUnit currentUnit;
	private static MapUnit guardedGeneral;
	private static MapUnit enemyTarget;
	static boolean attackAfterMove;
	static MapUnit chosenUnit;
	static int targetCol;
	static int targetRow;
	/**
	 * Unit ids gathered by collectTargets or guardGeneral(0). Each Integer indexes world.units.
	 */
	private static Vector candidates;
	private static int[] primarySkills = { 6, 7, 8 };
	private static int[] secondarySkills = { 1, 2 };
	static int playerLeaderId;
	/**
	 * Flat (col, row) pairs from the stage file. They serve as fallback destinations and as the
	 * column list for findNearestValue.
	 */
	static int[] originPoints;
	private static int originPointCount;
	private static int extraCount;
	static int[] extraIds;
	static int changeFlag;
	static int[] changeData;
	static int stageVar2;
	static int stageVar3;
	private static int stageVar4;

	public BattleAi() {
	}

	public static void loadStage() {
		lossGeneralCount = 0;
		keyGeneralCount = 0;
		enemyLeaderId = 0;
		lossGeneralIds = new int[2];
		keyGeneralIds = new int[3];
		// Layout of the stage file, e.g. "stage5.dat" for stage 5: [0..4] header values, [5]
		// pair count, then that many (col, row) pairs, then an extra-id count and the ids, then
		// changeFlag and, when it is 1, six more values. With originPointCount 2, the pairs fill
		// indices 6 to 9 and extraCount is read from index 10.
		stageData = GameUtil.readIntArray((new StringBuffer()).append("stage").append(BattleCanvas.stageNumber).append(".dat").toString());
		aiRoutine = stageData[0];
		moveStyle = stageData[1];
		stageVar2 = stageData[2];
		stageVar3 = stageData[3];
		stageVar4 = stageData[4];
		originPointCount = stageData[5];
		int i = 6;
		originPoints = new int[originPointCount << 1];
		for(int j = 0; j < originPoints.length; j++) {
			originPoints[j] = stageData[i];
			i++;
		}

		extraCount = stageData[i];
		i++;
		extraIds = new int[extraCount];
		for(int k = 0; k < extraCount; k++) {
			extraIds[k] = stageData[i];
			i++;
		}

		changeFlag = stageData[i];
		i++;
		BattleCanvas.log((new StringBuffer()).append("stageData::").append(aiRoutine).append(";").append(moveStyle).append(";").append(stageVar2).append(";").append(stageVar3).append(";").append(stageVar4).append(";").append(originPointCount).append(";").append(extraCount).append(";").append(changeFlag).toString());
		if(changeFlag == 1) {
			changeData = new int[6];
			for(int l = 0; l < 6; l++) {
				changeData[l] = stageData[l + i];
				BattleCanvas.log((new StringBuffer()).append("changeData=").append(changeData[l]).toString());
			}

		}
		// Only the parsed fields are kept; the raw array is dropped once its layout has been
		// walked.
		stageData = null;
	}

	/**
	 * Plans one action for world.units[unitId]. Per-turn fields are reset first, so a choice made
	 * for the previous unit does not carry over. guardedGeneral, keyGeneralId and the stage values
	 * are not reset.
	 */
	public static void takeTurn(int unitId) {
		currentIndex = unitId;
		currentUnit = GameUtil.canvas.world.units[currentIndex];
		candidates = null;
		attackRangeMap = null;
		moveMap = null;
		chosenUnit = null;
		attackAfterMove = false;
		int attackRange = currentUnit.attackRange + 1;
		attackRangeMap = new int[BattleMap.mapHeight][BattleMap.mapWidth];
		currentUnit.spreadRange(attackRangeMap, currentUnit.mapRow, currentUnit.mapCol, attackRange, currentUnit.attackMode + 1, currentUnit.attackLock);
		int terrainOffset = currentUnit.terrainClass * 10;
		// The cost for the unit's terrain class is read at index class*10 + 9; class 2 reads
		// moveCosts[29].
		int attackCost = BattleCanvas.moveCosts[(terrainOffset + 10) - 1];
		remainingMove = currentUnit.energy - attackCost;
		// moveMap holds the cells reachable with remainingMove. A target found there may need a
		// move before the attack.
		moveMap = new int[BattleMap.mapHeight][BattleMap.mapWidth];
		currentUnit.reachedFlags = new boolean[BattleMap.mapHeight][BattleMap.mapWidth];
		currentUnit.spreadRange(moveMap, currentUnit.mapRow, currentUnit.mapCol, remainingMove, 4, 1);
		// spreadRange can flag a cell in reachedFlags while leaving its value at 0. Raising those
		// cells to 1 lets every later "> 0" test treat them as reachable.
		for(int r = 0; r < BattleMap.mapHeight; r++) {
			for(int c = 0; c < BattleMap.mapWidth; c++) {
				if(currentUnit.reachedFlags[r][c] && moveMap[r][c] == 0)
					moveMap[r][c] = 1;
			}

		}

		// The flags are needed only for the merge above.
		currentUnit.reachedFlags = null;
		// -1 means no destination. setDestination fills these when a routine picks one.
		currentUnit.selectedRow = -1;
		currentUnit.selectedCol = -1;
		targetCol = -1;
		targetRow = -1;
		// targetIndex is stored as unitId + 1, as the assignTargetIndex calls show. ensureTarget
		// gives the unit a target when it has none.
		enemyTarget = BattleMap.getUnitById(currentUnit.targetIndex);
		if(enemyTarget == null) {
			currentUnit.ensureTarget();
			enemyTarget = BattleMap.getUnitById(currentUnit.targetIndex);
		}
		// The last positive entry among the first keyGeneralCount keys wins. When none is
		// positive, keyGeneralId keeps its value from an earlier turn. keyGeneralCount must not
		// exceed 3, the length of keyGeneralIds.
		for(int k = 0; k < keyGeneralCount; k++)
			if(keyGeneralIds[k] > 0)
				keyGeneralId = keyGeneralIds[k];

		BattleCanvas.log((new StringBuffer()).append("id=").append(unitId).append(";aim=").append(currentUnit.unitType).append(";keygen=").append(keyGeneralId).toString());
		// On stages 14 and 18 these overwrite moveStyle and aiRoutine from the stage file, and
		// the new values stay until the next loadStage. moveStyle 4 matches no case in moveByType,
		// so it keeps move type 0.
		if(BattleCanvas.stageNumber == 14 || BattleCanvas.stageNumber == 18)
			if(currentUnit.team == 2) {
				if(GameUtil.canvas.round <= 15)
					moveStyle = 3;
				else
					moveStyle = 4;
			} else
			if(GameUtil.canvas.round <= 15)
				moveStyle = 1;
			else
				moveStyle = 0;
		if(BattleCanvas.stageNumber == 14) {
			if(currentUnit.team == 2)
				aiRoutine = 17;
			else
				aiRoutine = 11;
		} else
		if(BattleCanvas.stageNumber == 18)
			if(currentUnit.team == 2)
				aiRoutine = 12;
			else
				aiRoutine = 11;
		// Stages 1 to 3 try the scripted tactic first. Stages 4 to 22 go straight to
		// routine aiRoutine; several routines call tryStageScript themselves. Any other stage
		// leaves the unit with no action chosen.
		switch(BattleCanvas.stageNumber) {
		case 1:
		case 2:
		case 3:
			if(!tryStageScript(BattleCanvas.stageNumber))
				dispatchAi(aiRoutine);
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			dispatchAi(aiRoutine);
			break;
		}
	}

	private static void addCandidate(int candidateId) {
		candidates.addElement(new Integer(candidateId));
	}

	// Returns true when the target is outside the attack range and the unit has to move first.
	private static boolean mustMoveToAttack(MapUnit target) {
		if(attackRangeMap[target.mapRow][target.mapCol] > 0) {
			BattleCanvas.log("可以直接攻击");
			return false;
		} else {
			BattleCanvas.log("不能直接攻击");
			return true;
		}
	}

	/**
	 * Carries out the choice made by the target finders. With attackAfterMove set, the unit walks
	 * next to chosenUnit using remainingMove; otherwise it attacks from where it stands. Without a
	 * chosen unit, nothing happens.
	 */
	private static void attackSelected() {
		if(chosenUnit == null)
			return;
		if(attackAfterMove) {
			BattleCanvas.log("移动到目标再攻击");
			moveTowardUnit(chosenUnit);
			GameUtil.canvas.walkActiveUnit(remainingMove);
		} else {
			BattleCanvas.log("直接攻击");
			GameUtil.canvas.executeAttack(0, 0, true);
		}
	}

	private static boolean isGeneral() {
		return currentUnit.unitKind == 0;
	}

	/**
	 * Guards for kinds 0, 1 and 2 of findTarget and collectTargets. Any other type passes.
	 */
	private static boolean meetsCondition(int conditionType) {
		switch(conditionType) {
		case 0:
			if(playerLeaderId < 0)
				return false;
			break;

		case 1:
			if(keyGeneralCount <= 0)
				return false;
			break;

		case 2:
			if(enemyTarget == null)
				return false;
			break;
		}
		return true;
	}

	/**
	 * Picks the first enemy general (unitKind 0) on a reachable cell, scanning row by row from the
	 * top-left, that matches the kind. Kind 0 matches the unitType of playerLeaderId's unit, 1 that
	 * of keyGeneralId's, 2 that of enemyTarget, and 3 takes maxHp at most 30. Kinds 0 and 1
	 * give up when their reference unit is missing.
	 */
	private static boolean findTarget(int kind) {
		if(!BattleCanvas.canAttack(currentUnit))
			return false;
		for(int r = 0; r < BattleMap.mapHeight; r++) {
			for(int c = 0; c < BattleMap.mapWidth; c++) {
				if(moveMap[r][c] <= 0)
					continue;
				MapUnit target = BattleMap.findUnitAt(c, r, 2);
				if(target == null || currentUnit.isValidTarget(target, 4) || target.unitKind != 0)
					continue;
				if(kind == 0) {
					MapUnit playerLeader = BattleMap.getUnitById(playerLeaderId);
					if(playerLeader == null)
						return false;
					if(target.unitType == playerLeader.unitType) {
						chosenUnit = target;
						attackAfterMove = mustMoveToAttack(target);
						return true;
					}
					continue;
				}
				if(kind == 1) {
					MapUnit keyGeneral = BattleMap.getUnitById(keyGeneralId);
					if(keyGeneral == null)
						return false;
					if(target.unitType == keyGeneral.unitType) {
						chosenUnit = target;
						attackAfterMove = mustMoveToAttack(target);
						return true;
					}
				} else
				if(kind == 2) {
					// enemyTarget must be non-null here. The friendly caller checks
					// meetsCondition(2) first.
					if(target.unitType == enemyTarget.unitType) {
						chosenUnit = target;
						attackAfterMove = mustMoveToAttack(target);
						return true;
					}
					continue;
				}
				if(kind == 3 && target.maxHp <= 30) {
					chosenUnit = target;
					attackAfterMove = mustMoveToAttack(target);
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Same scan as findTarget, but over troops (unitKind 1). It gathers every troop whose
	 * groupIndex matches the reference unit, then keeps the one with the lowest maxHp.
	 * Returns false when nothing matched.
	 */
	private static boolean collectTargets(int kind) {
		if(!BattleCanvas.canAttack(currentUnit))
			return false;
		candidates = new Vector();
		for(int r = 0; r < BattleMap.mapHeight; r++) {
			for(int c = 0; c < BattleMap.mapWidth; c++) {
				if(moveMap[r][c] <= 0)
					continue;
				MapUnit target = BattleMap.findUnitAt(c, r, 2);
				if(target == null || currentUnit.isValidTarget(target, 4) || target.unitKind != 1)
					continue;
				if(kind == 0) {
					MapUnit playerLeader = BattleMap.getUnitById(playerLeaderId);
					if(playerLeader == null)
						return false;
					if(target.groupIndex == playerLeader.groupIndex)
						addCandidate(target.unitId);
					continue;
				}
				if(kind == 1) {
					MapUnit keyGeneral = BattleMap.getUnitById(keyGeneralId);
					if(keyGeneral == null)
						return false;
					if(target.groupIndex == keyGeneral.groupIndex)
						addCandidate(target.unitId);
				} else
				if(kind == 2) {
					if(enemyTarget == null)
						return false;
					if(target.groupIndex == enemyTarget.groupIndex)
						addCandidate(target.unitId);
				}
			}

		}

		int index = pickBestCandidate();
		if(index != -1) {
			chosenUnit = GameUtil.canvas.world.units[index];
			attackAfterMove = mustMoveToAttack(chosenUnit);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is not a pure query. computeDamage runs against the target and leaves the
	 * expected damage in currentUnit.damageValue, which is then read back. A unit of any other
	 * kind returns whatever damageValue was left from before.
	 */
	private static int forecastCounterDamage(MapUnit target) {
		if(currentUnit.unitKind == 1)
			((TroopSprite) currentUnit).computeDamage(target.unitId);
		else
		if(currentUnit.unitKind == 0)
			((CombatUnit) currentUnit).computeDamage(target.unitId, 0);
		return currentUnit.damageValue;
	}

	private static boolean canKillTarget() {
		if(chosenUnit == null)
			return false;
		int damage = forecastCounterDamage(chosenUnit);
		if(damage >= chosenUnit.hp) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether currentUnit keeps enough of its own hp after the exchange. Troops always
	 * pass, and so does any attack on a target that cannot advance. leaveHp is hp minus the
	 * damageValue set by computeDamage. Mode 4 with a slot value of 6 needs 30, and mode 5 with
	 * the same value needs 48. Unknown modes fail.
	 */
	private static boolean isSafeToAttack(int mode) {
		if(chosenUnit == null)
			return false;
		if(currentUnit.unitKind == 1)
			return true;
		if(!BattleCanvas.canAttack(chosenUnit))
			return true;
		((CombatUnit) currentUnit).computeDamage(chosenUnit.unitId, 0);
		int leaveHp = currentUnit.hp - currentUnit.damageValue;
		BattleCanvas.log((new StringBuffer()).append("leaveHp=").append(leaveHp).toString());
		switch(mode) {
		case 1:
			if(leaveHp >= 33)
				return true;
			break;

		case 2:
			if(leaveHp >= 50)
				return true;
			break;

		case 3:
			if(leaveHp >= 25)
				return true;
			break;

		case 4:
			if(leaveHp >= GameUtil.canvas.formationSlots[currentUnit.groupIndex][5] * 5)
				return true;
			break;

		case 5:
			if(leaveHp >= GameUtil.canvas.formationSlots[currentUnit.groupIndex][5] << 3)
				return true;
			break;

		case 6:
			if(leaveHp >= 50)
				return true;
			break;

		case 7:
			if(leaveHp >= 50)
				return true;
			break;

		case 8:
			if(leaveHp >= 25)
				return true;
			break;

		case 9:
			if(leaveHp >= 33)
				return true;
			break;
		}
		return false;
	}

	/**
	 * Returns the unitId of the candidate with the smallest maxHp, or -1 for an empty
	 * list. Ties keep the earlier entry, and values of 1000 or more never win. Callers index
	 * world.units with the result.
	 */
	private static int pickBestCandidate() {
		if(candidates == null || candidates.size() <= 0)
			return -1;
		int bestId = -1;
		int bestValue = 1000;
		for(int i = 0; i < candidates.size(); i++) {
			int candidateId = ((Integer) candidates.elementAt(i)).intValue();
			MapUnit candidate = GameUtil.canvas.world.units[candidateId];
			if(candidate.maxHp < bestValue) {
				bestValue = candidate.maxHp;
				bestId = candidate.unitId;
			}
		}
		return bestId;
	}

	/**
	 * This takes (col, row), but setDestination wants (row, col). If the cell is occupied, the
	 * stage pairs are tried in file order. With none free, the destination becomes -1, -1.
	 */
	private static void setFreeDestination(int col, int row) {
		if(BattleMap.findUnitAt(col, row, 2) == null) {
			setDestination(row, col);
			return;
		}
		for(int i = 0; i < originPoints.length; i += 2) {
			int nextCol = originPoints[i];
			int nextRow = originPoints[i + 1];
			if(BattleMap.findUnitAt(nextCol, nextRow, 2) == null) {
				setDestination(nextRow, nextCol);
				return;
			}
		}

		setDestination(-1, -1);
	}

	/**
	 * Scans a square of side 2*maxRadius+1 around the cell, top row first, and takes the first
	 * in-bounds empty tile whose cost is not 100. Radius 3 checks up to 49 tiles. Reachability is
	 * not checked.
	 */
	private static void setNearbyDestination(int col, int row, int maxRadius) {
		if(BattleMap.findUnitAt(col, row, 2) == null) {
			setDestination(row, col);
			return;
		}
		for(int dy = -maxRadius; dy <= maxRadius; dy++) {
			for(int dx = -maxRadius; dx <= maxRadius; dx++) {
				int destRow = row + dy;
				int destCol = col + dx;
				if(!BattleMap.inBounds(destCol, destRow))
					continue;
				if(BattleMap.findUnitAt(destCol, destRow, 2) != null)
					continue;
				if(currentUnit.getTileCost(destRow, destCol, 0) != 100) {
					setDestination(destRow, destCol);
					return;
				}
			}

		}

		setDestination(-1, -1);
	}

	/**
	 * Compares reference only with the even (column) entries of a pair array and returns the
	 * closest one. With reference 7 and data {3,0,12,0}, the distances are 4 and 5, so 3 comes
	 * back. Ties keep the first pair. data must hold at least one pair, since data[0] is read even
	 * when nothing is closer.
	 */
	private static int findNearestValue(int reference, int[] data) {
		int bestDistance = 1000;
		int bestIndex = 0;
		for(int i = 0; i < data.length >> 1; i++) {
			int distance = GameUtil.abs(reference - data[i << 1]);
			if(distance < bestDistance) {
				bestIndex = i << 1;
				bestDistance = distance;
			}
		}

		return data[bestIndex];
	}

	/**
	 * Returns {row, col} for where to aim skillType from source at target, or null. move holds the
	 * cells the caster may aim at.
	 */
	private static int[] findStrategicCell(MapUnit source, MapUnit target, int skillType, int[][] move) {
		int[] result = null;
		int originalCol = 0;
		int originalRow = 0;
		if(skillType == 13 || skillType == 7) {
			// Line skills: only usable when source and target share a row or a column.
			int[][] visited;
			if(source.mapCol == target.mapCol) {
				visited = new int[BattleMap.mapHeight][BattleMap.mapWidth];
				int facing;
				// Facing 1 is toward smaller rows, 2 toward larger rows, 3 toward smaller columns
				// and 4 toward larger columns. The start is the first step off the source tile,
				// and it is returned only when the marked line covers the target.
				if(source.mapRow > target.mapRow) {
					facing = 1;
					originalRow = source.mapRow - 1;
					originalCol = source.mapCol;
				} else {
					facing = 2;
					originalRow = source.mapRow + 1;
					originalCol = source.mapCol;
				}
				source.markLine(visited, originalRow, originalCol, facing, GameUtil.canvas.attackParams[2]);
			} else
			if(source.mapRow == target.mapRow) {
				visited = new int[BattleMap.mapHeight][BattleMap.mapWidth];
				int facing;
				if(source.mapCol > target.mapCol) {
					facing = 3;
					originalRow = source.mapRow;
					originalCol = source.mapCol - 1;
				} else {
					facing = 4;
					originalRow = source.mapRow;
					originalCol = source.mapCol + 1;
				}
				source.markLine(visited, originalRow, originalCol, facing, GameUtil.canvas.attackParams[2]);
			} else {
				return null;
			}
			if(visited[target.mapRow][target.mapCol] > 0) {
				result = new int[2];
				result[0] = originalRow;
				result[1] = originalCol;
			}
		} else {
			// The area spreads from the target's tile, so a cell that is both in move and in this
			// area is an aim point covering the target. The first such cell in row order is used.
			int[][] threat = new int[BattleMap.mapHeight][BattleMap.mapWidth];
			target.spreadRange(threat, target.mapRow, target.mapCol, GameUtil.canvas.attackParams[2], GameUtil.canvas.attackParams[0] + 1, GameUtil.canvas.attackParams[1]);
			if(GameUtil.canvas.attackParams[1] == 0 && GameUtil.canvas.attackParams[0] + 1 == 1)
				MapUnit.clearRange(threat, GameUtil.canvas.attackParams[2]);
			for(int r = 0; r < BattleMap.mapHeight; r++) {
				for(int c = 0; c < BattleMap.mapWidth; c++)
					if(move[r][c] > 0 && threat[r][c] > 0) {
						result = new int[2];
						result[0] = r;
						result[1] = c;
						return result;
					}

			}

		}
		return result;
	}

	/**
	 * Fallback skill pick from secondarySkills; the last one found in tacticIds wins.
	 * Returns the skill id and sets targetRow and targetCol, or returns -1.
	 */
	private static int chooseStrategy(MapUnit target) {
		if(target == null)
			return -1;
		int strategyId = -1;
		for(int i = 0; i < ((CombatUnit) currentUnit).tacticIds.length; i++)
			for(int j = 0; j < secondarySkills.length; j++)
				if(((CombatUnit) currentUnit).tacticIds[i] == secondarySkills[j])
					strategyId = secondarySkills[j];

		if(strategyId <= 0)
			return -1;
		// The chance is tacticPower*2 - 80. tacticPower 60 gives 40, and the skill goes ahead only
		// when that beats nextRandom(100).
		int chance = (((CombatUnit) currentUnit).tacticPower << 1) - 80;
		if(chance <= GameUtil.nextRandom(100))
			return -1;
		// canUseMagic takes the skill id minus one.
		if(!GameUtil.canvas.canUseMagic(currentUnit, strategyId - 1))
			return -1;
		int[][] move = new int[BattleMap.mapHeight][BattleMap.mapWidth];
		// prepareAttack fills attackParams. Entries [3] to [5] shape the caster's aim area below,
		// and [0] to [2] shape the area checked in findStrategicCell, so this call must come
		// first.
		GameUtil.canvas.attackType = 1;
		GameUtil.canvas.prepareAttack(1, strategyId);
		currentUnit.spreadRange(move, currentUnit.mapRow, currentUnit.mapCol, GameUtil.canvas.attackParams[5], GameUtil.canvas.attackParams[3] + 1, GameUtil.canvas.attackParams[4]);
		int[] cell = findStrategicCell(currentUnit, target, strategyId, move);
		if(cell == null) {
			return -1;
		} else {
			targetRow = cell[0];
			targetCol = cell[1];
			BattleCanvas.log((new StringBuffer()).append("战法目标:").append(targetRow).append(";").append(targetCol).toString());
			return strategyId;
		}
	}

	/**
	 * Sets a destination beside target: a free, passable neighbour (diagonal ones for special
	 * units), else the nearest empty tile. A target in state 17 leaves the destination untouched.
	 */
	private static void moveTowardUnit(MapUnit target) {
		if(target.state == 17)
			return;
		int centerRow = target.mapRow;
		int centerCol = target.mapCol;
		int[] bestCell = null;
		if(centerRow >= 0 && centerCol >= 0) {
			// The free neighbours are counted first so the array can be sized exactly. The second
			// loop must use the same filter, or idx would run past the end.
			int candidateCount = 0;
			for(int i = 0; i < 4; i++) {
				int checkRow;
				int checkCol;
				if(currentUnit.isSpecialUnit()) {
					checkRow = centerRow + MapUnit.dxOrtho2[i];
					checkCol = centerCol + MapUnit.dyOrtho2[i];
				} else {
					checkRow = centerRow + MapUnit.dxOrtho[i];
					checkCol = centerCol + MapUnit.dyOrtho[i];
				}
				if(currentUnit.getTileCost(checkRow, checkCol, 0) == 100 || BattleMap.findUnitAt(checkCol, checkRow, 2) != null)
					continue;
				candidateCount++;
			}

			BattleCanvas.log((new StringBuffer()).append("目标点数量=").append(candidateCount).toString());
			int[][] emptyCells = new int[candidateCount][2];
			int idx = 0;
			for(int i = 0; i < 4; i++) {
				int checkRow;
				int checkCol;
				if(currentUnit.isSpecialUnit()) {
					checkRow = centerRow + MapUnit.dxOrtho2[i];
					checkCol = centerCol + MapUnit.dyOrtho2[i];
				} else {
					checkRow = centerRow + MapUnit.dxOrtho[i];
					checkCol = centerCol + MapUnit.dyOrtho[i];
				}
				if(currentUnit.getTileCost(checkRow, checkCol, 0) == 100 || BattleMap.findUnitAt(checkCol, checkRow, 2) != null)
					continue;
				emptyCells[idx][0] = checkRow;
				emptyCells[idx][1] = checkCol;
				BattleCanvas.log((new StringBuffer()).append("目标点x=").append(checkCol).append(";y=").append(checkRow).toString());
				idx++;
			}

			// Manhattan distance to the target; ties keep the earlier neighbour.
			int bestIndex = -1;
			int bestDistance = 5000;
			for(int j = 0; j < emptyCells.length; j++) {
				int distance = Math.abs(centerRow - emptyCells[j][0]) + Math.abs(centerCol - emptyCells[j][1]);
				if(distance < bestDistance) {
					bestDistance = distance;
					bestIndex = j;
				}
			}

			if(bestIndex >= 0)
				bestCell = emptyCells[bestIndex];
		}
		if(bestCell != null) {
			setDestination(bestCell[0], bestCell[1]);
			return;
		}
		// findNearestEmptyTile is given (col, row), and its result is read back as {col, row}.
		int[] fallback = MapUnit.findNearestEmptyTile(target.mapCol, target.mapRow);
		if(fallback != null) {
			setDestination(fallback[1], fallback[0]);
		}
	}

	/**
	 * Row comes first. This writes through world.units[currentIndex], the same object as
	 * currentUnit.
	 */
	private static void setDestination(int row, int col) {
		BattleCanvas.log((new StringBuffer()).append("destrow=").append(row).append(";col=").append(col).toString());
		GameUtil.canvas.world.units[currentIndex].selectedRow = row;
		GameUtil.canvas.world.units[currentIndex].selectedCol = col;
	}

	/**
	 * keyGeneralId must name an existing unit, because moveTowardUnit reads its state directly. The
	 * move uses the full energy, not remainingMove.
	 */
	private static void moveTowardKeyGeneral() {
		MapUnit target = GameUtil.canvas.world.units[keyGeneralId - 1];
		moveTowardUnit(target);
		GameUtil.canvas.walkActiveUnit(currentUnit.energy);
	}

	/**
	 * Mode 0 looks for an enemy of this unit around guardedGeneral, at offsets -2 to 1 on each
	 * axis. It stores the first one in candidates and returns true. Mode 1 returns true when this
	 * unit is already orthogonally next to guardedGeneral; otherwise it sets a destination within 3
	 * tiles of it and returns false.
	 */
	private static boolean guardGeneral(int mode) {
		switch(mode) {
		case 0:
			candidates = new Vector();
			for(int dy = -2; dy < 2; dy++) {
				for(int dx = -2; dx < 2; dx++) {
					int row = guardedGeneral.mapRow + dy;
					int col = guardedGeneral.mapCol + dx;
					if(!BattleMap.inBounds(col, row))
						continue;
					MapUnit tile = BattleMap.findUnitAt(col, row, 2);
					if(currentUnit != null && tile != null && currentUnit.isValidTarget(tile, 2)) {
						BattleCanvas.log("败北武将周围有敌人");
						addCandidate(tile.unitId);
						return true;
					}
				}

			}

			return false;

		case 1:
			for(int dir = 0; dir < 4; dir++) {
				int row = guardedGeneral.mapRow + MapUnit.dxOrtho[dir];
				int col = guardedGeneral.mapCol + MapUnit.dyOrtho[dir];
				if(!BattleMap.inBounds(col, row))
					continue;
				MapUnit tile = BattleMap.findUnitAt(col, row, 2);
				if(tile == null || currentUnit.unitId != tile.unitId)
					continue;
				BattleCanvas.log("目的地不变,直接检查可攻击的敌人");
				return true;
			}

			BattleCanvas.log("往败北武将方向移动");
			setNearbyDestination(guardedGeneral.mapCol, guardedGeneral.mapRow, 3);
			return false;
		}
		return false;
	}

	private static boolean selectAttackTarget(int mode) {
		switch(mode) {
		case 0:
			if(candidates == null || candidates.size() == 0)
				return false;
			for(int r = 0; r < BattleMap.mapHeight; r++)
				for(int c = 0; c < BattleMap.mapWidth; c++) {
					if(moveMap[r][c] <= 0)
						continue;
					for(int idx = 0; idx < candidates.size(); idx++) {
						int candidateId = ((Integer) candidates.elementAt(idx)).intValue();
						MapUnit candidate = GameUtil.canvas.world.units[candidateId];
						if(r != candidate.mapRow || c != candidate.mapCol)
							continue;
						chosenUnit = candidate;
						attackAfterMove = mustMoveToAttack(candidate);
						return true;
					}

				}

			break;

		// Mode 1 attacks the first valid enemy in attackRangeMap from the current tile, hence
		// attackAfterMove false.
		case 1:
			for(int r = 0; r < BattleMap.mapHeight; r++)
				for(int c = 0; c < BattleMap.mapWidth; c++) {
					if(attackRangeMap[r][c] <= 0)
						continue;
					MapUnit tile = BattleMap.findUnitAt(c, r, 2);
					if(tile == null || !currentUnit.isValidTarget(tile, 2))
						continue;
					chosenUnit = tile;
					attackAfterMove = false;
					return true;
				}

			break;
		}
		return false;
	}

	/**
	 * Only combat units holding skill 11 qualify. Mode 1 targets guardedGeneral when energy is at
	 * least 15, it is within 2 tiles and its hp is at most half its maxHp (100 gives 50).
	 * Mode 0 targets the unit itself below 50 hp; otherwise it takes the first valid target within
	 * 2 tiles under 35 hp.
	 */
	private static boolean findHealTarget(int mode) {
		if(currentUnit.unitKind == 1)
			return false;
		if(((CombatUnit) currentUnit).tacticIds.length <= 0)
			return false;
		for(int i = 0; i < ((CombatUnit) currentUnit).tacticIds.length; i++) {
			if(((CombatUnit) currentUnit).tacticIds[i] != 11)
				continue;
			if(mode == 1) {
				if(guardedGeneral == null)
					return false;
				if(currentUnit.energy >= 15 && guardedGeneral.hp <= guardedGeneral.maxHp >> 1) {
					int[][] move = new int[BattleMap.mapHeight][BattleMap.mapWidth];
					currentUnit.spreadRange(move, currentUnit.mapRow, currentUnit.mapCol, 2, 1, 0);
					if(move[guardedGeneral.mapRow][guardedGeneral.mapCol] > 0) {
						chosenUnit = guardedGeneral;
						return true;
					}
				}
				continue;
			}
			if(currentUnit.hp < 50) {
				chosenUnit = currentUnit;
				return true;
			}
			if(currentUnit.energy >= 15) {
				int[][] move = new int[BattleMap.mapHeight][BattleMap.mapWidth];
				currentUnit.spreadRange(move, currentUnit.mapRow, currentUnit.mapCol, 2, 1, 0);
				for(int r = 0; r < BattleMap.mapHeight; r++)
					for(int c = 0; c < BattleMap.mapWidth; c++) {
						if(move[r][c] <= 0)
							continue;
						MapUnit target = BattleMap.findUnitAt(c, r, 2);
						if(target != null && target.hp < 35 && currentUnit.isValidTarget(target, 4)) {
							chosenUnit = target;
							return true;
						}
					}

			}
		}

		return false;
	}

	/**
	 * Disabled at stage 4 and below. A combat unit with tacticPower over 40 tries the last
	 * usable skill from primarySkills. The chance is tacticPower*2 - 80 (70 gives 60), and it is
	 * 100 from 90 up. The target must lie inside the aim area; otherwise chooseStrategy gets a
	 * turn.
	 */
	private static int selectStrategyTarget(MapUnit target) {
		BattleCanvas.log("战法检查");
		if(BattleCanvas.stageNumber <= 4)
			return -1;
		int strategyId = -1;
		if(isGeneral() && target != null && ((CombatUnit) currentUnit).tacticPower > 40) {
			int skillId = -1;
			for(int i = 0; i < ((CombatUnit) currentUnit).tacticIds.length; i++)
				for(int j = 0; j < primarySkills.length; j++)
					if(((CombatUnit) currentUnit).tacticIds[i] == primarySkills[j] && GameUtil.canvas.canUseMagic(currentUnit, primarySkills[j] - 1))
						skillId = primarySkills[j];

			if(skillId > 0) {
				int chance;
				if(((CombatUnit) currentUnit).tacticPower >= 90)
					chance = 100;
				else
					chance = (((CombatUnit) currentUnit).tacticPower << 1) - 80;
				GameUtil.canvas.prepareAttack(1, skillId);
				int[][] move = new int[BattleMap.mapHeight][BattleMap.mapWidth];
				currentUnit.spreadRange(move, currentUnit.mapRow, currentUnit.mapCol, GameUtil.canvas.attackParams[5], GameUtil.canvas.attackParams[3] + 1, GameUtil.canvas.attackParams[4]);
				int[] cell;
				if(move[target.mapRow][target.mapCol] > 0 && chance > GameUtil.nextRandom(100) && (cell = findStrategicCell(currentUnit, target, skillId, move)) != null) {
					targetRow = cell[0];
					targetCol = cell[1];
					BattleCanvas.log((new StringBuffer()).append("战法目标:").append(targetRow).append(";").append(targetCol).toString());
					strategyId = skillId;
				}
			}
		}
		if(strategyId >= 0)
			return strategyId;
		int fallbackStrategy = chooseStrategy(target);
		if(fallbackStrategy >= 0)
			return fallbackStrategy;
		return -1;
	}

	/**
	 * Scripted behaviour per stage. Returns true when it has already chosen the unit's
	 * action, false to let the normal chain run.
	 */
	private static boolean tryStageScript(int difficulty) {
		switch(difficulty) {
		case 20:
			if(currentUnit.unitKind == 0) {
				if(currentUnit.unitType == 1) {
					if(!tryRecoveryAction())
						attackReachable();
					return true;
				}
				break;
			}
			if(currentUnit.groupIndex == 5) {
				if(!tryDefendGeneral())
					attackReachable();
				return true;
			}
			break;

		case 1:
			if(GameUtil.canvas.round >= 3)
				break;
			if(GameUtil.abs(currentUnit.mapRow - enemyTarget.mapRow) > 8) {
				// The unit wanders one step when the enemy is more than 8 rows away. Facing 0
				// picks 1 to 4 at random, 1 and 2 swap (3 - facing), and 3 and 4 swap (7 -
				// facing).
				int newFacing = 0;
				if(currentUnit.direction == 0)
					newFacing = GameUtil.nextRandom(4) + 1;
				else
				if(currentUnit.direction == 1 || currentUnit.direction == 2)
					newFacing = 3 - currentUnit.direction;
				else
					newFacing = 7 - currentUnit.direction;
				currentUnit.setDirection(newFacing);
				int newCol = currentUnit.mapCol;
				int newRow = currentUnit.mapRow;
				if(newFacing == 1)
					newRow--;
				else
				if(newFacing == 2)
					newRow++;
				else
				if(newFacing == 3)
					newCol--;
				else
					newCol++;
				setDestination(newRow, newCol);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return true;
			}
			// fall through

		case 2:
			// Also reached by fall-through from case 1 when the enemy is within 8 rows.
			if(GameUtil.canvas.round < 3) {
				GameUtil.canvas.onFlowEvent(3);
				return true;
			}
			break;

		case 19:
			for(int r = 0; r < BattleMap.mapHeight; r++)
				for(int c = 0; c < BattleMap.mapWidth; c++) {
					if(moveMap[r][c] <= 0)
						continue;
					MapUnit targetTile = BattleMap.findUnitAt(c, r, 2);
					if(targetTile != null && targetTile.state != 1) {
						chosenUnit = targetTile;
						attackAfterMove = mustMoveToAttack(chosenUnit);
						attackSelected();
						return true;
					}
				}

			if(enemyTarget != null) {
				setNearbyDestination(enemyTarget.mapCol, enemyTarget.mapRow, 2);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return true;
			}
			break;

		case 15:
		{
			MapUnit caoCaoTarget;
			int dist;
			int priority;
			int moveRange;
			// Every unit except the group 5 combat unit escorts the group 5 leader. formationSlots
			// ids are one above the world.units index, hence the - 1.
			if(currentUnit.groupIndex != 5 || currentUnit.unitKind == 1) {
				BattleCanvas.log("不是曹操");
				caoCaoTarget = GameUtil.canvas.world.units[GameUtil.canvas.formationSlots[5][0] - 1];
				dist = GameUtil.abs(currentUnit.mapCol - caoCaoTarget.mapCol) + GameUtil.abs(currentUnit.mapRow - caoCaoTarget.mapRow);
				BattleCanvas.log((new StringBuffer()).append("juli=").append(dist).toString());
				// Within Manhattan distance 6, the unit attacks an enemy standing orthogonally
				// next to the leader if moveMap reaches it. Farther out, it closes in to within
				// 3 tiles.
				if(dist < 6) {
					for(int i = 0; i < 4; i++) {
						int checkRow = caoCaoTarget.mapRow + MapUnit.dxOrtho[i];
						int checkCol = caoCaoTarget.mapCol + MapUnit.dyOrtho[i];
						if(!BattleMap.inBounds(checkCol, checkRow))
							continue;
						MapUnit attacker = BattleMap.findUnitAt(checkCol, checkRow, 2);
						if(attacker != null && currentUnit.isValidTarget(attacker, 2) && moveMap[attacker.mapRow][attacker.mapCol] > 0) {
							chosenUnit = attacker;
							attackAfterMove = mustMoveToAttack(attacker);
							attackSelected();
							return true;
						}
					}

					BattleCanvas.log("没有敌人");
				} else {
					BattleCanvas.log("距离大于6");
					attackAfterMove = false;
					setNearbyDestination(caoCaoTarget.mapCol, caoCaoTarget.mapRow, 3);
					GameUtil.canvas.walkActiveUnit(currentUnit.energy);
					return true;
				}
				break;
			}
			BattleCanvas.log("是曹操");
			// The group 5 combat unit reacts to the group 0 leader. rowDiff keeps its sign, so
			// dist grows when this unit is below the leader.
			caoCaoTarget = GameUtil.canvas.world.units[GameUtil.canvas.formationSlots[0][0] - 1];
			int colDistance = GameUtil.abs(currentUnit.mapCol - caoCaoTarget.mapCol);
			int rowDiff = currentUnit.mapRow - caoCaoTarget.mapRow;
			dist = rowDiff + colDistance;
			priority = 0;
			BattleCanvas.log((new StringBuffer()).append("juli=").append(dist).toString());
			if(caoCaoTarget.state == 0) {
				if(dist <= 1) {
					int nearestCol = findNearestValue(currentUnit.mapCol, originPoints);
					setFreeDestination(nearestCol, 0);
					moveRange = currentUnit.energy;
				} else
				if(dist <= 8) {
					// Heads for column 13 when the leader is in the left half and column 3
					// otherwise. With 16 columns, the split is at 8.
					int targetAreaCol = 3;
					if(caoCaoTarget.mapCol < BattleMap.mapWidth >> 1)
						targetAreaCol = 13;
					setFreeDestination(targetAreaCol, 0);
					if(currentUnit.energy >= 20)
						moveRange = 20;
					else
						moveRange = currentUnit.energy;
				} else
				if(dist <= 24) {
					int newRow = currentUnit.mapRow - 3;
					if(newRow < 0)
						newRow = 0;
					int targetAreaCol = 3;
					if(caoCaoTarget.mapCol < BattleMap.mapWidth >> 1)
						targetAreaCol = 13;
					setDestination(newRow, targetAreaCol);
					moveRange = currentUnit.energy;
				} else {
					int nearestCol = findNearestValue(currentUnit.mapCol, originPoints);
					setFreeDestination(nearestCol, 0);
					moveRange = currentUnit.energy;
				}
			} else {
				// rowDiff 5, colDistance 2 and energy 9 give 6. Below 3, the unit heads for row 0
				// and moves no farther than the leader can.
				priority = rowDiff - colDistance + caoCaoTarget.energy / 3;
				if(priority < 3) {
					int nearestCol = findNearestValue(currentUnit.mapCol, originPoints);
					setFreeDestination(nearestCol, 0);
					if(currentUnit.energy >= caoCaoTarget.energy)
						moveRange = caoCaoTarget.energy;
					else
						moveRange = currentUnit.energy;
				} else
				if(dist <= 3) {
					int nearestCol = findNearestValue(currentUnit.mapCol, originPoints);
					setFreeDestination(nearestCol, 0);
					moveRange = currentUnit.energy;
				} else
				if(dist <= 8) {
					int targetAreaCol = 3;
					if(caoCaoTarget.mapCol < BattleMap.mapWidth >> 1)
						targetAreaCol = 13;
					setFreeDestination(targetAreaCol, 0);
					moveRange = currentUnit.energy;
				} else
				if(dist <= 15) {
					int newRow = currentUnit.mapRow - 3;
					if(newRow < 0)
						newRow = 0;
					int targetAreaCol = 3;
					if(caoCaoTarget.mapCol < BattleMap.mapWidth >> 1)
						targetAreaCol = 13;
					setDestination(newRow, targetAreaCol);
					moveRange = currentUnit.energy;
				} else {
					int nearestCol = findNearestValue(currentUnit.mapCol, originPoints);
					setFreeDestination(nearestCol, 0);
					moveRange = currentUnit.energy;
				}
			}
			GameUtil.canvas.walkActiveUnit(moveRange);
			return true;
		}

		case 14:
			if(currentUnit.unitKind == 0 && currentUnit.unitType == 13) {
				attackReachable();
				return true;
			}
			break;

		case 13:
			MapUnit caoCao = GameUtil.canvas.world.units[GameUtil.canvas.formationSlots[0][0] - 1];
			// No script runs while the leader is in columns 0 to 4.
			if(caoCao.mapCol < 5)
				break;
			if(currentUnit.unitType == 13) {
				moveTowardUnit(caoCao);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return true;
			}
			if(currentUnit.unitType == 14 || currentUnit.unitType == 20) {
				if(tryMoveToOrigin())
					return true;
				attackReachable();
				return true;
			}
			break;

		case 12:
			if(currentUnit.unitKind == 0 && currentUnit.unitType == 55) {
				attackReachable();
				return true;
			}
			break;

		case 3:
			if(currentUnit.unitKind == 0 && GameUtil.canvas.round < 3 && (currentUnit.unitType == 40 || currentUnit.unitType == 43 || currentUnit.unitType == 42)) {
				GameUtil.canvas.onFlowEvent(3);
				return true;
			}
			break;

		case 5:
			if(currentUnit.isProtectedBy(49)) {
				attackReachable();
				return true;
			}
			if(currentUnit.unitKind == 0 && GameUtil.canvas.round < 2 && currentUnit.unitType == 46) {
				GameUtil.canvas.onFlowEvent(3);
				return true;
			}
			if(tryMoveToOrigin())
				return true;
			break;

		case 11:
			if(isGeneral()) {
				if(GameUtil.canvas.round == 0) {
					if(currentUnit.unitType == 41 || currentUnit.unitType == 14 || currentUnit.unitType == 54) {
						GameUtil.canvas.onFlowEvent(3);
						return true;
					}
					break;
				}
				if(GameUtil.canvas.round < 1)
					break;
				if(currentUnit.unitType == 41) {
					// Once all four slots report 3, this returns false and the normal chain
					// decides.
					if(GameUtil.canvas.formationSlots[5][6] == 3 && GameUtil.canvas.formationSlots[9][6] == 3 && GameUtil.canvas.formationSlots[10][6] == 3 && GameUtil.canvas.formationSlots[11][6] == 3)
						return false;
					GameUtil.canvas.onFlowEvent(3);
					return true;
				}
			}
			break;

		case 4:
			if(currentUnit.unitKind == 0) {
				if(GameUtil.canvas.round == 0) {
					GameUtil.canvas.onFlowEvent(3);
					return true;
				}
				if(currentUnit.unitType == 40) {
					attackReachable();
					return true;
				}
				if(currentUnit.unitType == 44) {
					MapUnit target = null;
					if(enemyTarget.mapCol >= 2 && enemyTarget.mapCol <= 8 && enemyTarget.mapRow >= 3 && enemyTarget.mapRow <= 9)
						break;
					// Offsets are only positive: rows +3 to +9 and columns +2 to +8 from this
					// unit. The first general in state 0 or 2 becomes the target, and the turn
					// ends without a move.
					for(int iy = 3; iy <= 9; iy++) {
						for(int ix = 2; ix <= 8; ix++) {
							target = BattleMap.findUnitAt(currentUnit.mapCol + ix, currentUnit.mapRow + iy, 2);
							if(target == null || target.unitKind != 0 || target.state != 2 && target.state != 0)
								continue;
							currentUnit.assignTargetIndex(target.unitId + 1);
							return true;
						}

					}

					break;
				}
				if(enemyTarget == null)
					break;
				int dist = GameUtil.abs(currentUnit.mapCol - enemyTarget.mapCol) + GameUtil.abs(currentUnit.mapRow - enemyTarget.mapRow);
				if(dist <= 10)
					break;
				// When the enemy is more than 10 tiles away, the unit retargets to the first
				// general in state 0 or 2 within 5 tiles, scanning from the top-left.
				for(int scanY = -5; scanY <= 5; scanY++) {
					for(int scanX = -5; scanX <= 5; scanX++) {
						MapUnit target = BattleMap.findUnitAt(currentUnit.mapCol + scanX, currentUnit.mapRow + scanY, 2);
						if(target == null || target.unitKind != 0 || target.state != 2 && target.state != 0)
							continue;
						currentUnit.assignTargetIndex(target.unitId + 1);
						return true;
					}

				}

			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * routine is aiRoutine. Each case is a priority chain: the first routine that returns true has
	 * chosen the action, and moveByType is the last resort. Ids not listed leave the unit without
	 * an action.
	 */
	private static void dispatchAi(int routine) {
		BattleCanvas.log((new StringBuffer()).append("usecon").append(routine).toString());
		switch(routine) {
		case 1:
			if(!tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack() && !tryRecoveryAction())
				moveByType();
			return;

		case 3:
			if(tryCounterAttack()) {
				BattleCanvas.log("aim ai true");
				return;
			}
			if(BattleCanvas.stageNumber == 1 && currentUnit.energy > 1 && GameUtil.abs(currentUnit.mapRow - enemyTarget.mapRow) <= 8) {
				BattleCanvas.log("spec move");
				moveTowardUnit(enemyTarget);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return;
			} else {
				moveByType();
				return;
			}

		case 7:
			if(!tryAttackPlan() && !tryCounterAttack() && !tryStageScript(BattleCanvas.stageNumber) && !tryChargeGeneral() && !tryRecoveryAction())
				moveByType();
			return;

		case 19:
			if(currentUnit.groupIndex == 0) {
				attackReachable();
				return;
			}
			if(tryAttackPlan())
				return;
			if(tryCounterAttack())
				return;
			if(tryChargeGeneral())
				return;
			if(tryRecoveryAction())
				return;
			// Type 3 watches the box of columns 2-8 and rows 2-5. While enemyTarget is outside it,
			// the first unit in the box not in state 1 becomes the target and the unit does not
			// move. Otherwise the unit heads for row 3, column 8.
			if(currentUnit.unitKind == 0 && currentUnit.unitType == 3) {
				if(enemyTarget.mapCol < 2 || enemyTarget.mapCol > 8 || enemyTarget.mapRow < 2 || enemyTarget.mapRow > 5) {
					for(int iy = 2; iy <= 5; iy++) {
						for(int ix = 2; ix <= 8; ix++) {
							MapUnit target = BattleMap.findUnitAt(ix, iy, 2);
							if(target == null || target.state == 1)
								continue;
							GameUtil.canvas.world.units[currentIndex].targetIndex = target.unitId + 1;
							return;
						}

					}

				}
				setDestination(3, 8);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return;
			} else {
				moveByType();
				return;
			}

		case 4:
			if(!tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 9:
			if(!tryRecoveryAction() && !tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 2:
			boolean acted = false;
			if(isGeneral()) {
				if(meetsCondition(1)) {
					if(findTarget(1) || collectTargets(1)) {
						int skill = selectStrategyTarget(chosenUnit);
						if(skill > 0) {
							GameUtil.canvas.executeAttack(1, skill, false);
							acted = true;
						} else
						if(canKillTarget() || isSafeToAttack(3)) {
							attackSelected();
							acted = true;
						}
					} else {
						moveTowardKeyGeneral();
						acted = true;
					}
				}
			} else
			if(findTarget(1)) {
				attackSelected();
				acted = true;
			} else
			if(collectTargets(1)) {
				attackSelected();
				acted = true;
			} else {
				moveTowardKeyGeneral();
				acted = true;
			}
			if(!acted && !tryAttackWithRange() && !tryCounterAttack() && !tryRecoveryAction())
				moveByType();
			return;

		case 6:
			if(!tryStageScript(BattleCanvas.stageNumber) && !tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack() && !tryRecoveryAction())
				moveByType();
			return;

		case 10:
			if(!tryStageScript(BattleCanvas.stageNumber) && !tryCounterAttack())
				moveByType();
			return;

		case 12:
			if(!tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 13:
			if(!tryStageScript(BattleCanvas.stageNumber) && !tryCounterAttack())
				moveByType();
			return;

		case 21:
			if(!tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack() && !tryRecoveryAction())
				moveByType();
			return;

		case 17:
			if(!tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 18:
			if(!tryStageScript(BattleCanvas.stageNumber) && !tryAttackWithRange() && !tryCounterAttack() && !tryRecoveryAction())
				moveByType();
			return;

		case 11:
			if(!tryStageScript(BattleCanvas.stageNumber) && !tryDefendGeneral() && !tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 8:
			if(!tryRecoveryAction() && !tryDefendGeneral() && !tryAttackPlan() && !tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;

		case 5:
			if(tryRecoveryAction())
				return;
			if(currentUnit.unitKind == 0) {
				if(GameUtil.canvas.round == 0) {
					GameUtil.canvas.onFlowEvent(3);
					return;
				}
				if(currentUnit.unitType == 40) {
					attackReachable();
					return;
				}
				if(currentUnit.unitType == 44) {
					MapUnit target = null;
					if(enemyTarget.mapCol < 2 || enemyTarget.mapCol > 8 || enemyTarget.mapRow < 3 || enemyTarget.mapRow > 9) {
						// Unlike the same scan in tryStageScript, this does not stop at the first
						// match, so the last match becomes the target. The turn then still
						// continues with the attack chain below.
						for(int iy = 3; iy <= 9; iy++) {
							for(int ix = 2; ix <= 8; ix++) {
								target = BattleMap.findUnitAt(currentUnit.mapCol + ix, currentUnit.mapRow + iy, 2);
								if(target == null || target.unitKind != 0 || target.state != 2 && target.state != 0)
									continue;
								currentUnit.assignTargetIndex(target.unitId + 1);
							}

						}

					}
				} else
				if(enemyTarget != null) {
					int dist = GameUtil.abs(currentUnit.mapCol - enemyTarget.mapCol) + GameUtil.abs(currentUnit.mapRow - enemyTarget.mapRow);
					if(dist > 10) {
						for(int iy = -5; iy <= 5; iy++) {
							for(int ix = -5; ix <= 5; ix++) {
								MapUnit target = BattleMap.findUnitAt(currentUnit.mapCol + ix, currentUnit.mapRow + iy, 2);
								if(target != null && target.unitKind == 0 && (target.state == 2 || target.state == 0))
									currentUnit.assignTargetIndex(target.unitId + 1);
							}

						}

					}
				}
			}
			if(!tryAttackWithRange() && !tryCounterAttack())
				moveByType();
			return;
		}
	}

	private static boolean tryAttackWithRange() {
		if(isGeneral()) {
			if(findTarget(3)) {
				int skill = selectStrategyTarget(chosenUnit);
				if(skill > 0) {
					GameUtil.canvas.executeAttack(1, skill, false);
					return true;
				}
				if(canKillTarget() || isSafeToAttack(3)) {
					attackSelected();
					return true;
				}
			}
		} else
		if(findTarget(3)) {
			attackSelected();
			return true;
		}
		return false;
	}

	/**
	 * Friendly generals look first for an enemy of enemyTarget's unitType, then for a troop of its
	 * group. Other units weigh every valid enemy in moveMap by expected damage.
	 */
	private static boolean tryCounterAttack() {
		if(!BattleCanvas.canAttack(currentUnit))
			return false;
		if(isGeneral()) {
			if(meetsCondition(2)) {
				if(findTarget(2)) {
					int skill = selectStrategyTarget(chosenUnit);
					if(skill > 0) {
						GameUtil.canvas.executeAttack(1, skill, false);
						return true;
					}
					if(canKillTarget() || isSafeToAttack(3)) {
						attackSelected();
						return true;
					}
				} else
				if(collectTargets(2)) {
					int skill = selectStrategyTarget(chosenUnit);
					if(skill > 0) {
						GameUtil.canvas.executeAttack(1, skill, false);
						return true;
					}
					if(canKillTarget() || isSafeToAttack(3)) {
						attackSelected();
						return true;
					}
				}
			}
		} else {
			Vector enemies = new Vector();
			int bestId = -1;
			for(int r = 0; r < BattleMap.mapHeight; r++)
				for(int c = 0; c < BattleMap.mapWidth; c++) {
					if(moveMap[r][c] <= 0)
						continue;
					MapUnit target = BattleMap.findUnitAt(c, r, 2);
					if(target != null && currentUnit.isValidTarget(target, 2))
						enemies.addElement(target);
				}

			// Starting at 0 with >= means a target is chosen even at 0 damage, and later cells win
			// ties. Each forecastCounterDamage call also updates currentUnit's target state.
			int bestExpected = 0;
			for(int i = 0; i < enemies.size(); i++) {
				MapUnit target = (MapUnit) enemies.elementAt(i);
				int expected = forecastCounterDamage(target);
				if(expected >= bestExpected) {
					bestExpected = expected;
					bestId = target.unitId;
				}
			}

			if(bestId >= 0) {
				chosenUnit = GameUtil.canvas.world.units[bestId];
				attackAfterMove = mustMoveToAttack(chosenUnit);
				attackSelected();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern keyed to playerLeaderId's unit. A direct match needs 33 hp left after the
	 * exchange (mode 1), and a group match needs 50 (mode 2).
	 */
	private static boolean tryAttackPlan() {
		if(isGeneral()) {
			if(meetsCondition(0)) {
				if(findTarget(0)) {
					int skill = selectStrategyTarget(chosenUnit);
					if(skill > 0) {
						GameUtil.canvas.executeAttack(1, skill, false);
						return true;
					}
					if(canKillTarget() || isSafeToAttack(1)) {
						attackSelected();
						return true;
					}
				} else
				if(collectTargets(0)) {
					int skill = selectStrategyTarget(chosenUnit);
					if(skill > 0) {
						GameUtil.canvas.executeAttack(1, skill, false);
						return true;
					}
					if(canKillTarget() || isSafeToAttack(2)) {
						attackSelected();
						return true;
					}
				}
			}
		} else
		if(meetsCondition(0)) {
			if(findTarget(0)) {
				attackSelected();
				return true;
			} else
			if(collectTargets(0) && chosenUnit != null) {
				attackSelected();
				return true;
			}
		}
		return false;
	}

	/**
	 * Healing comes before anything else: skill 11 first, then an item of kind 1 to 3, then skill
	 * 9.
	 */
	private static boolean tryRecoveryAction() {
		int skillId = 0;
		int healKind = -1;
		BattleCanvas.log("回复ai");
		if(findHealTarget(0)) {
			GameUtil.canvas.executeAttack(1, 11, true);
			return true;
		}
		skillId = -1;
		// Items need energy 5 and a positive enemyLeaderId naming a unit. The unit heals itself
		// below 50 hp when it shares that unit's unitType, otherwise below 30.
		if(currentUnit.unitKind != 1 && currentUnit.energy >= 5) {
			if(((CombatUnit) currentUnit).itemCount > 0 && (((CombatUnit) currentUnit).itemKind == 1 || ((CombatUnit) currentUnit).itemKind == 2 || ((CombatUnit) currentUnit).itemKind == 3))
				skillId = ((CombatUnit) currentUnit).itemKind;
			MapUnit enemyLeader;
			if(skillId >= 0 && enemyLeaderId > 0 && (enemyLeader = BattleMap.getUnitById(enemyLeaderId)) != null)
				if(currentUnit.unitType == enemyLeader.unitType) {
					if(currentUnit.hp < 50) {
						healKind = skillId;
						chosenUnit = currentUnit;
					}
				} else
				if(currentUnit.hp < 30) {
					healKind = skillId;
					chosenUnit = currentUnit;
				}
		}
		if(healKind >= 0) {
			GameUtil.canvas.executeAttack(2, healKind, true);
			return true;
		}
		healKind = -1;
		if(currentUnit.unitKind != 1) {
			skillId = -1;
			for(int i = 0; i < ((CombatUnit) currentUnit).tacticIds.length; i++) {
				if(((CombatUnit) currentUnit).tacticIds[i] != 9)
					continue;
				if(GameUtil.canvas.canUseMagic(currentUnit, 8))
					skillId = ((CombatUnit) currentUnit).tacticIds[i];
				break;
			}

			if(skillId > 0 && currentUnit.hp < 70) {
				healKind = skillId;
				chosenUnit = currentUnit;
			}
		}
		if(healKind >= 0) {
			GameUtil.canvas.executeAttack(1, healKind, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fallback move. moveType comes from the distance band (up to 6, 7-11, 12 or more) and
	 * moveStyle. A group leader in state 5 forces type 0.
	 */
	private static void moveByType() {
		int moveType = 0;
		if(BattleMap.getUnitById(GameUtil.canvas.formationSlots[currentUnit.groupIndex][0]).state == 5)
			moveType = 0;
		else
		if(enemyTarget == null) {
			moveType = 0;
		} else {
			int distance = GameUtil.abs(currentUnit.mapRow - enemyTarget.mapRow) + GameUtil.abs(currentUnit.mapCol - enemyTarget.mapCol);
			BattleCanvas.log((new StringBuffer()).append("distance=").append(distance).toString());
			if(distance <= 6) {
				switch(moveStyle) {
				case 0:
					if(enemyTarget.state == 5)
						moveType = 0;
					else
						moveType = 0;
					break;

				case 1:
					if(enemyTarget.state == 5)
						moveType = 1;
					else
						moveType = 0;
					break;

				case 2:
					if(enemyTarget.state == 5)
						moveType = 3;
					else
						moveType = 2;
					break;

				case 3:
					if(enemyTarget.state == 5)
						moveType = 4;
					else
						moveType = 4;
					break;
				}
			} else
			if(distance >= 7 && distance <= 11) {
				switch(moveStyle) {
				case 0:
					if(enemyTarget.state == 5)
						moveType = 0;
					else
						moveType = 0;
					break;

				case 1:
					if(enemyTarget.state == 5)
						moveType = 3;
					else
						moveType = 2;
					break;

				case 2:
					if(enemyTarget.state == 5)
						moveType = 3;
					else
						moveType = 4;
					break;

				case 3:
					if(enemyTarget.state == 5)
						moveType = 4;
					else
						moveType = 4;
					break;
				}
			} else {
				switch(moveStyle) {
				case 0:
					if(enemyTarget.state == 5)
						moveType = 0;
					else
						moveType = 0;
					break;

				case 1:
					if(enemyTarget.state == 5)
						moveType = 4;
					else
						moveType = 4;
					break;

				case 2:
					if(enemyTarget.state == 5)
						moveType = 4;
					else
						moveType = 4;
					break;

				case 3:
					if(enemyTarget.state == 5)
						moveType = 4;
					else
						moveType = 4;
					break;
				}
			}
		}
		BattleCanvas.log((new StringBuffer()).append("move type=").append(moveType).toString());
		// Friendly amounts: type 0 is 1, type 1 is energy minus the enemy's, type 2 half the
		// energy, type 3 the larger of those two, type 4 all of it. Energy 12 against 5 gives 1,
		// 7, 6, 7 and 12.
		int amount = 0;
		if(enemyTarget == null) {
			amount = 0;
		} else
		if(isGeneral()) {
			switch(moveType) {
			case 0:
				amount = 1;
				break;

			case 1:
				amount = currentUnit.energy - enemyTarget.energy;
				break;

			case 2:
				amount = currentUnit.energy >> 1;
				break;

			case 3:
				amount = Math.max(currentUnit.energy >> 1, currentUnit.energy - enemyTarget.energy);
				break;

			case 4:
				amount = currentUnit.energy;
				break;
			}
		} else {
			// Troops use their leader's maxEnergy minus its energy, capped at their own energy: 20 and
			// 14 give 6.
			amount = BattleMap.getUnitById(GameUtil.canvas.formationSlots[currentUnit.groupIndex][0]).maxEnergy - BattleMap.getUnitById(GameUtil.canvas.formationSlots[currentUnit.groupIndex][0]).energy;
			if(currentUnit.energy < amount)
				amount = currentUnit.energy;
		}
		// A budget of 1 or less, including a negative type 1 result, means no move.
		if(amount <= 1) {
			GameUtil.canvas.onFlowEvent(3);
		} else {
			if(currentUnit.unitKind == 0)
				moveTowardUnit(enemyTarget);
			else
			if(currentUnit.unitKind == 1)
				moveTowardUnit(GameUtil.canvas.world.units[GameUtil.canvas.formationSlots[currentUnit.groupIndex][0] - 1]);
			GameUtil.canvas.walkActiveUnit(amount);
		}
	}

	/**
	 * Protects the general named by enemyLeaderId (team 1) or playerLeaderId (other teams), and
	 * only while dist is below 10. Sets guardedGeneral, which tryChargeGeneral reuses.
	 */
	private static boolean tryDefendGeneral() {
		boolean generalExists;
		if(currentUnit.team == 1)
			generalExists = enemyLeaderId >= 0;
		else
			generalExists = playerLeaderId >= 0;
		if(generalExists) {
			if(currentUnit.team == 1)
				guardedGeneral = BattleMap.getUnitById(enemyLeaderId);
			else
				guardedGeneral = BattleMap.getUnitById(playerLeaderId);
			if(guardedGeneral == null)
				return false;
			BattleCanvas.log((new StringBuffer()).append("loseGEN=").append(guardedGeneral.unitType).toString());
			int dist = GameUtil.abs(currentUnit.mapRow - guardedGeneral.mapRow) + GameUtil.abs(currentUnit.mapCol - guardedGeneral.mapCol);
			if(dist >= 10)
				return false;
			if(isGeneral()) {
				if(findHealTarget(1)) {
					GameUtil.canvas.executeAttack(1, 11, false);
					return true;
				}
				if(guardGeneral(0)) {
					if(selectAttackTarget(0) && (canKillTarget() || isSafeToAttack(8))) {
						attackSelected();
						return true;
					}
				} else
				if(guardGeneral(1)) {
					if(selectAttackTarget(1)) {
						if(canKillTarget() || isSafeToAttack(9)) {
							attackSelected();
							return true;
						}
						GameUtil.canvas.onFlowEvent(3);
						return true;
					}
				} else
				if(currentUnit.unitId == enemyLeaderId && GameUtil.canvas.formationSlots[guardedGeneral.groupIndex][5] > 0) {
					GameUtil.canvas.onFlowEvent(3);
					return true;
				}
			} else
			if(guardGeneral(0)) {
				if(selectAttackTarget(0)) {
					attackSelected();
					return true;
				}
			} else
			if(guardGeneral(1)) {
				if(selectAttackTarget(1)) {
					attackSelected();
					return true;
				}
				if(currentUnit.selectedRow != -1) {
					GameUtil.canvas.walkActiveUnit(currentUnit.energy);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses guardedGeneral as left by the last tryDefendGeneral call. takeTurn does not reset it,
	 * and until a call has set it there is nothing to charge.
	 */
	private static boolean tryChargeGeneral() {
		boolean found = false;
		int action = -1;
		if(guardedGeneral == null)
			return false;
		if(isGeneral() && ((CombatUnit) currentUnit).knowsTactic(4) && GameUtil.canvas.canUseMagic(currentUnit, 3)) {
			for(int i = 0; i < 4; i++) {
				int checkRow = guardedGeneral.mapRow + MapUnit.dxOrtho[i];
				int checkCol = guardedGeneral.mapCol + MapUnit.dyOrtho[i];
				if(!BattleMap.inBounds(checkCol, checkRow))
					continue;
				MapUnit target = BattleMap.findUnitAt(checkCol, checkRow, 2);
				if(target == null || target.unitKind != 0 || !currentUnit.isValidTarget(target, 2))
					continue;
				// For skill 4 the chance is the target's hp/3, so 60 gives 20.
				int chance = target.hp / 3;
				if(chance >= GameUtil.nextRandom(100)) {
					found = true;
					chosenUnit = target;
					break;
				}
			}

		}
		if(found)
			action = 4;
		else
		if(isGeneral() && ((CombatUnit) currentUnit).knowsTactic(3) && GameUtil.canvas.canUseMagic(currentUnit, 2)) {
			for(int i = 0; i < 4; i++) {
				int checkRow = guardedGeneral.mapRow + MapUnit.dxOrtho[i];
				int checkCol = guardedGeneral.mapCol + MapUnit.dyOrtho[i];
				if(!BattleMap.inBounds(checkCol, checkRow))
					continue;
				MapUnit target = BattleMap.findUnitAt(checkCol, checkRow, 2);
				if(target == null || target.unitKind != 0 || !currentUnit.isValidTarget(target, 2))
					continue;
				// For skill 3 the chance is own tacticPower*2 minus the target's, so 50 against 70
				// gives 30.
				int chance = (((CombatUnit) currentUnit).tacticPower << 1) - ((CombatUnit) target).tacticPower;
				if(chance >= GameUtil.nextRandom(100)) {
					found = true;
					chosenUnit = target;
					break;
				}
			}

			if(found)
				action = 3;
		}
		if(action > 0) {
			GameUtil.canvas.executeAttack(1, action, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Attacks the first unit of team 2 or 0 inside attackRangeMap without moving. A unit that
	 * cannot advance, or finds no such unit, calls onFlowEvent(3) instead.
	 */
	private static void attackReachable() {
		if(!BattleCanvas.canAttack(currentUnit)) {
			GameUtil.canvas.onFlowEvent(3);
			return;
		}
		for(int r = 0; r < BattleMap.mapHeight; r++) {
			for(int c = 0; c < BattleMap.mapWidth; c++) {
				if(attackRangeMap[r][c] <= 0)
					continue;
				MapUnit target = BattleMap.findUnitAt(c, r, 2);
				if(target == null)
					continue;
				if(target.team != 2 && target.team != 0)
					continue;
				chosenUnit = target;
				GameUtil.canvas.executeAttack(0, 0, true);
				return;
			}

		}

		GameUtil.canvas.onFlowEvent(3);
	}

	/**
	 * Walks toward (originCol, originRow) while actionDone is set. On arrival it marks reachable,
	 * clears actionDone and returns false so the caller picks another action.
	 */
	private static boolean tryMoveToOrigin() {
		if(currentUnit.actionDone) {
			BattleCanvas.log("向目标地块移动");
			if(!currentUnit.isOnOrigin()) {
				setFreeDestination(currentUnit.originCol, currentUnit.originRow);
				GameUtil.canvas.walkActiveUnit(currentUnit.energy);
				return true;
			}
			BattleCanvas.log("已经在目标地块");
			currentUnit.reachable = true;
			currentUnit.actionDone = false;
		}
		return false;
	}

}
