package app.unit;

import app.game.Game;
import app.model.Building;
import app.model.Festival;
import app.model.GameObject;
import app.model.QuestRecord;
import app.model.Weapon;
import java.util.Vector;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.OList;
import ralrarex.android.util.StringUtil;

public final class Unit extends UnitBase
{
	private static Game game;
	public Owner owner;
	public MapTile nextCell;
	public int actionRank;
	public int actionUid;
	public MapTile currentCell;
	public float px;
	public float py;
	public int status;
	public float alpha;
	public int counter;
	public MapCell currentAction;
	public MapCell target;
	public boolean active;
	public int level;
	public int effectType;
	public int effectValue;
	public int effectState;
	public int stamina;
	public int points;
	public int exp;
	public int score;
	public int tileX;
	public int tileY;
	public int depth;
	public int phase;
	public int actionTimer;
	public int actionId;
	public int childIndex;
	public int moveProgress;
	public OList actionQueue;
	private int cooldown;
	public int pendingEffect;
	public int facing;
	public Unit leader;
	public int homeIndex;
	public int groupIndex;
	public int attackResult;
	public int flags2;

	public final boolean act()
	{
		// Units in mode 1 act only while values[20] is at most 0, values[2] is 1 and phase is
		// below 3. Other modes skip this gate.
		if (mode == 1 && !(game.state.values[20] <= 0 && game.state.values[2] == 1 && phase < 3))
		{
			return false;
		}
		// Bit 0x40000 in flags2 stops acting. The same bit also stops addConsultation.
		if (BitUtils.testBits(flags2, 262144)) return false;

		game.map.update();

		Vector candidates = owner.frontierTargets;
		int idx = Game.random(candidates.size());
		MapTile target = (MapTile) candidates.elementAt(idx);
		
		// pick the path step with the shortest travel time
		MapTile actualTarget = null;
		int bestTime = Integer.MAX_VALUE;
		MapCell cell = target.getCenterOverlay();
		// The strict comparison keeps the earliest entry when path times tie.
		for (int i = 0; i < cell.pathTimes.length; i++)
		{
			if (cell.pathTimes[i] < bestTime)
			{
				bestTime = cell.pathTimes[i];
				actualTarget = cell.path[i];
			}
		}
		
		// The stand tile is offset from the step tile by the object's type. With no object the
		// unit stands one row below and keeps its facing. Unlisted types put it at column 0, row
		// 0.
		int newCol, newRow;
		GameObject targetObject = actualTarget.getCenterType();
		if (targetObject == null)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row + 1;
		}
		else if (targetObject.typeId == 212)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row + 1;
			facing = 0;
		}
		else if (targetObject.typeId == 219)
		{
			newCol = actualTarget.col + 1;
			newRow = actualTarget.row;
			facing = 3;
		}
		else if (targetObject.typeId == 9)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row - 1;
			facing = 2;
		}
		else if (targetObject.typeId == 215)
		{
			newCol = actualTarget.col - 1;
			newRow = actualTarget.row;
			facing = 1;
		}
		else
		{
			newRow = 0;
			newCol = 0;
		}
		
		int[] pos = game.cellPosition(newCol, newRow, 1);
		px = pos[0];
		py = pos[1];
		
		moveProgress = 0;
		actionTimer = -1;
		
		// An actionId of -1, or one past the festival table, skips all festival effects and
		// rewards.
		if (actionId != -1 && actionId < game.festivals.length)
		{
			queueAnimation(35);
			
			Festival fest = game.festivals[actionId];
			
			if (game.state.values[40] != 0)
			{
				String msg = StringUtil.a("<co=FFFF00><0></co><1>回家", getDescription(true) + "\t" + fest.name);
				game.addLog(msg, uid);
			}
			
			if (fest.price == 0)
			{
				int pw = getPower();
				// Halved power with a floor of 1, so power 1 gives 1 and power 9 gives 4.
				int vigor = pw / 2;
				addStamina(vigor == 0 ? 1 : vigor);
			}
			else if (fest.price == 1 && childIndex != -1 && childIndex < children.length && children[childIndex] != null && children[childIndex].rank == -1)
			{
				spendStamina(fest.startDay);
				if (childIndex != -1 && childIndex < children.length && children[childIndex] != null)
				{
					children[childIndex].rank = 0;
					// A new effect is recorded only when none is pending, so an existing one is
					// never overwritten.
					if (pendingEffect == -1 && effectState == 0)
					{
						effectState = 1;
						effectType = 8;
						effectValue = childIndex;
					}
				}
			}
			else if (fest.price == 2 || (childIndex != -1 && childIndex < children.length && children[childIndex] != null && children[childIndex].rank != -1))
			{
				spendStamina(fest.startDay);
				Game.random(3);
				// Each visit adds at most 100 to the child's rank.
				int cap = Math.min(getStatTotal(true), 100);
				
				if (childIndex != -1 && childIndex < children.length && children[childIndex] != null)
				{
					children[childIndex].rank = Game.limit(cap + children[childIndex].rank, 300);
					if (pendingEffect == -1 && effectState == 0)
					{
						effectState = 1;
						effectType = 9;
						effectValue = childIndex;
					}
					addConsultation();
				}
			}
			else if (fest.price == 3)
			{
				int subculture = fest.startDay;
				// The effect value is clamped to maxOwnedUnique, but stamina is still spent at the
				// full startDay.
				if (fest.startDay > maxOwnedUnique) subculture = maxOwnedUnique;
				spendStamina(fest.startDay);
				
				if (era == 0) flags2 = BitUtils.setBits(flags2, 536870912);
				
				if (subculture > 0 && pendingEffect == -1 && effectState == 0)
				{
					effectState = 1;
					effectType = 10;
					effectValue = subculture;
				}
			}
			else if (fest.price == 4)
			{
				spendStamina(fest.startDay);
				Weapon w = game.weapons[attackResult];
				addAtkBonus(w.minDamage);
				addAtkBonus(w.maxDamage);
				addAtkBonus(w.critChance);
				addAtkBonus(w.critDamage);
			}
			
			// roll one reward from the weighted item table
			int drop = Game.random(100);
			int dropChance = 0;
			for (int i = 0; i < fest.items.length; i++)
			{
				dropChance += fest.items[i][2];
				if (drop < dropChance)
				{
					int eliteIdx = fest.items[i][1];
					if (fest.items[i][0] == 0)
					{
						if (BitUtils.testBits(owner.flags, 1))
						{
							game.petTypes[eliteIdx].addCount(1);
							if (!owner.hasDeadUnit())
							{
								Unit newUnit = new Unit(3, game.petTypes[eliteIdx].id);
								owner.addUnit(newUnit);
								game.units.addElement(newUnit);
								String msg = StringUtil.a("<co=FFFF00><0></co>宠物增加了", owner.getLabel());
								game.addLog(msg, uid);
								game.triggerEvent(170, String.valueOf(game.indexOf(owner)), null);
							}
						}
					}
					else if (fest.items[i][0] == 1)
					{
						game.products[eliteIdx].unlock();
						game.products[eliteIdx].refresh();
					}
					else if (fest.items[i][0] == 2)
					{
						game.obtainItem(eliteIdx);
						game.notifyGain(0, 3, eliteIdx);
					}
					else if (fest.items[i][0] == 3)
					{
						game.obtainEquipment(eliteIdx);
						game.notifyGain(0, 5, eliteIdx);
					}
					else if (fest.items[i][0] == 4)
					{
						game.obtainAccessory(eliteIdx);
						game.notifyGain(0, 6, eliteIdx);
					}
					break;
				}
			}
		}
		
		// Set on every completed act, before handleEvent sees it.
		flags2 |= 0x200;
		handleEvent(0);
		
		if (cell != null)
		{
			actionRank = cell.getType().rank;
			actionUid = target.getCenterTypeId();
			// The move heads to the randomly chosen frontier tile, not to the shortest path step.
			startMove(0, target.getCenterTypeId(), target.col, target.row);
		}
		
		return true;
	}

	public final void addConsultation()
	{
		if (mode != 0) return;
		if (BitUtils.testBits(flags2, 262144)) return;
		
		// With no ranked child this stays at MIN_VALUE and the 100 threshold fails.
		int maxRank = Integer.MIN_VALUE;
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] != null && children[i].rank != -1 && children[i].rank > maxRank) maxRank = children[i].rank;
		}
		
		boolean allPets = maxRank >= 100;
		if (allPets)
		{
			for (int i = 0; i < actionQueue.size; i++)
			{
				if (((Creature) actionQueue.elements[i]).template.kind == 0)
				{
					allPets = false;
					break;
				}
			}
		}
		
		// All conditions must hold: a child ranked 100 or more, no queued kind-0 creature, no
		// leader, and owner flag 2.
		if (leader != null || !allPets || !BitUtils.testBits(owner.flags, 2)) return;
		
		Vector petList = new Vector();
		for (int i = 0; i < game.quests.length; i++)
		{
			if (game.quests[i] != null && game.quests[i].status != 0 && game.quests[i].kind == 0)
			{
				petList.addElement(game.quests[i]);
			}
		}
		
		QuestRecord pet = (QuestRecord) petList.elementAt(Game.random(petList.size()));
		attachListener(new Creature(pet));
		
		String msg = StringUtil.a("<co=FFFF00><0></co>追加的咨询", getSummary(true));
		game.addLog(msg, uid);
		
		// Event 156 fires only the first time.
		if (!game.hasEvent(156))
		{
			game.triggerEvent(156, null, null);
		}
	}

	public final void refreshPosition()
	{
		currentAction = null;
		if (owner != null)
		{
			// An idle item from the owner takes priority, and the unit is registered as one of its
			// occupants. Tiles are indexed row first.
			MapCell c = owner.findIdleItem();
			if (c != null)
			{
				int[] pos = game.tilePosition(c.col, c.row);
				px = pos[0];
				py = pos[1];
				currentAction = c;
				currentAction.occupants.add(this);
				currentCell = game.map.tiles[c.row][c.col];
			}
		}
		if (currentAction == null)
		{
			MapTile tile = pickTargetTile();
			int[] pos = game.tilePosition(tile.col, tile.row);
			px = pos[0];
			py = pos[1];
			currentCell = tile;
		}
	}

	public final Building getShop()
	{
		return homeIndex == -1 ? null : game.buildings[homeIndex];
	}

	public final int getAttackPower()
	{
		return getAttack(true);
	}

	public final int getEquipDefense()
	{
		// A slot value of -1 means empty. The sum is capped, so parts of 600 and 500 give 999.
		int d = 0;
		if (extraSlotA != -1) d += game.equipment[extraSlotA].getDefense();
		if (extraSlotB != -1) d += game.equipment[extraSlotB].getDefense();
		if (secondarySlot != -1) d += game.equipment[secondarySlot].getDefense();
		if (tertiarySlot != -1) d += game.equipment[tertiarySlot].getDefense();
		if (primarySlot != -1) d += game.equipment[primarySlot].getDefense();
		return Math.min(d, 999);
	}

	public final int getDefenseValue2()
	{
		return getBuildCount(true);
	}

	public final int getEquipAttack()
	{
		int a = 0;
		if (extraSlotA != -1) a += game.equipment[extraSlotA].getAttack();
		if (extraSlotB != -1) a += game.equipment[extraSlotB].getAttack();
		if (secondarySlot != -1) a += game.equipment[secondarySlot].getAttack();
		if (tertiarySlot != -1) a += game.equipment[tertiarySlot].getAttack();
		if (primarySlot != -1) a += game.equipment[primarySlot].getAttack();
		return Math.min(a, 999);
	}

}
