package unit;

import core.Game;
import ralrarex.android.graphics.math.MathUtil;
import ralrarex.android.graphics.math.Vector3;
import ralrarex.android.util.ObjectList;
import model.BuildingData;
import app.model.GroupRecord;
import app.model.Item;
import app.model.ItemRecord;

public final class Unit extends Entity {

	private static Game game;

	public Party owner;

	public MapTile homeTile;

	public MapTile nextCell;

	public int actionSlot;

	public MapTile currentCell;

	public float posX;

	public int attackRange;

	public float posY;

	public int frameCount;

	public float happiness;

	public float speed2;

	public int stepIndex;

	public Building currentAction;

	public Building target;

	public boolean active;

	public int actionTimer;

	public int actionType;

	public int actionAmount;

	public int actionPending;

	public int waitTime;

	private float[][] pathPoints;

	public ObjectList animation;

	public int equipIndex;

	public ObjectList attackTarget;

	public int attackState;

	public ObjectList pendingQueue;

	public int inspiration;

	public int trainingPoints;

	public int skillPoints;

	public int bonusPoints;

	public int rewardPoints;

	public ObjectList actionQueue;

	private int pendingState;

	public int targetIndex;

	private int batchIndex;

	public int phase;

	public ObjectList animQueue;

	public Unit leader2;

	public Entity dam2;

	public Entity follower2;

	public Unit[] children2;

	public int homeIndex;

	public int homeIndex2;

	public int rankPoints;

	public int[] cooldowns;

	public int attackResult;

	public int hitCount;

	public int[] costs;

	public int kills;

	public int spawnDelay;

	private void releaseTarget() {
		if (equipIndex != -1) {
			// Scans from the end and removes only one record whose id matches equipIndex.
			for (int i = attackTarget.size - 1; i >= 0; i--) {
				if (((ItemRecord) attackTarget.elements[i]).id == equipIndex) {
					attackTarget.removeAt(i);
					break;
				}
			}
		}
		nextCell = null;
		equipIndex = -1;
	}

	private void orderRegroup() {
		sendCommand(new int[]{16, 8});
	}

	private void orderCapture() {
		sendCommand(new int[]{29});
	}

	private void orderHold() {
		sendCommand(new int[]{30});
	}

	private void orderFortify() {
		sendCommand(new int[]{25});
	}

	private void orderRally() {
		sendCommand(new int[]{33});
	}

	private void deactivate() {
		moveToNearestSlot(true);
	}

	/**
	 * Detaches the given unit from its building and target, then builds a replacement that copies
	 * its stats and takes over every link that pointed at the old object. A null unit gives null.
	 * The cooldowns, actionQueue, costs and children arrays are shared with the old unit, not
	 * copied.
	 */
	public static Unit duplicate(final Unit unit) {
		Unit unit2;
		if (unit == null) {
			unit2 = null;
		} else {
			if (unit.currentAction != null) {
				unit.currentAction.inUse = false;
				unit.currentAction.useCount = 0;
				unit.currentAction.visitors.release(unit);
				unit.currentAction = null;
			}
			if (unit.target != null) {
				unit.target.visitors.release(unit);
				unit.target = null;
			}
			unit.clearTargets();
			unit.resetAnimation();
			unit.pursueOrders();
			unit2 = new Unit(unit.mode, unit.dataIndex);
			unit2.maxOwnedUnique = unit.maxOwnedUnique;
			unit2.baseAttack = unit.baseAttack;
			unit2.baseDefense = unit.baseDefense;
			unit2.baseRange = unit.baseRange;
			unit2.baseSpeed = unit.baseSpeed;
			unit2.valueB = unit.valueB;
			unit2.valueA = unit.valueA;
			unit2.flag = unit.flag;
			unit2.attackPower = unit.attackPower;
			unit2.defensePower = unit.defensePower;
			unit2.rangeMin = unit.rangeMin;
			unit2.rangeMax = unit.rangeMax;
			unit2.speed = unit.speed;
			unit2.extraValueA = unit.extraValueA;
			unit2.extraValueB = unit.extraValueB;
			unit2.primarySlot = unit.primarySlot;
			unit2.secondarySlot = unit.secondarySlot;
			unit2.tertiarySlot = unit.tertiarySlot;
			unit2.quaternarySlot = unit.quaternarySlot;
			unit2.extraSlotA = unit.extraSlotA;
			unit2.extraSlotB = unit.extraSlotB;
			unit2.era = unit.era;
			unit2.panelHeight = unit.panelHeight;
			unit2.category = unit.category;
			unit2.prefix = unit.prefix;
			unit2.name = unit.name;
			unit2.unitType = unit.unitType;
			unit2.tier = unit.tier;
			unit2.cost = unit.cost;
			unit2.flags = unit.flags;
			unit2.children = unit.children;
			unit2.rank = unit.rank;
			// The new unit is registered with the same party before the links are moved over.
			if (unit.owner != null) {
				unit.owner.addUnit(unit2);
			}
			unit2.attackState = unit.attackState;
			unit2.leader2 = unit.leader2;
			// The partner link is made mutual, so the leader now points back at the copy.
			if (unit2.leader2 != null) {
				unit2.leader2.leader2 = unit2;
			}
			unit2.dam2 = unit.dam2;
			if (unit2.dam2 != null && unit2.dam2 instanceof Unit) {
				// A parent whose children2 array is missing throws here, and the copy then drops
				// that parent link.
				try {
					final Unit unit3 = (Unit) unit2.dam2;
					for (int i = 0; i < unit3.children2.length; ++i) {
						if (unit3.children2[i] == unit) {
							unit3.children2[i] = unit2;
							break;
						}
					}
				} catch (Exception ex) {
					unit2.dam2 = null;
				}
			}
			unit2.follower2 = unit.follower2;
			if (unit2.follower2 != null && unit2.follower2 instanceof Unit) {
				try {
					final Unit unit4 = (Unit) unit2.follower2;
					for (int j = 0; j < unit4.children2.length; ++j) {
						if (unit4.children2[j] == unit) {
							unit4.children2[j] = unit2;
							break;
						}
					}
				} catch (Exception ex2) {
					unit2.follower2 = null;
				}
			}
			unit2.children2 = unit.children2;
			if (unit2.children2 != null) {
				// Every entry of children2 must be non-null; unlike the parent loops above, no
				// exception is caught here.
				for (int k = 0; k < unit2.children2.length; ++k) {
					if (unit2.children2[k].dam2 == unit) {
						unit2.children2[k].dam2 = unit2;
					}
					if (unit2.children2[k].follower2 == unit) {
						unit2.children2[k].follower2 = unit2;
					}
				}
			}
			unit2.attackResult = unit.attackResult;
			unit2.onRetire(true);
			unit2.homeIndex = unit.homeIndex;
			unit2.kills = unit.kills;
			unit2.homeIndex2 = unit.homeIndex2;
			unit2.rankPoints = unit.rankPoints;
			unit2.attackRange = unit.attackRange;
			unit2.spawnDelay = unit.spawnDelay;
			unit2.cooldowns = unit.cooldowns;
			unit2.inspiration = unit.inspiration;
			unit2.trainingPoints = unit.trainingPoints;
			unit2.skillPoints = unit.skillPoints;
			unit2.bonusPoints = unit.bonusPoints;
			unit2.rewardPoints = unit.rewardPoints;
			unit2.actionQueue = unit.actionQueue;
			unit2.costs = unit.costs;
			// The copy is only added to game.units after all its links are in place.
			game.units.addElement(unit2);
		}
		return unit2;
	}

	private MapTile pickTile(final Squad squad) {
		MapTile pickCell = null;
		// Tries up to three cells and returns the last one picked even if it is still occupied.
		for (int i = 0; i < 3; ++i) {
			pickCell = Party.pickCell(squad);
			if (isTileFree(pickCell)) {
				break;
			}
		}
		return pickCell;
	}

	private void orderMoveTo(final int targetX, final int targetY, final int interval) {
		// Layout is {0, x, y, interval}. The other order methods use the same leading-opcode
		// format.
		sendCommand(new int[]{0, targetX, targetY, interval});
	}

	private void orderToggle(final int type, final boolean enable) {
		sendCommand(new int[]{6, type, enable ? 1 : 0});
	}

	private void applyBuilding(final Building att) {
		if (mode != 3 && att != null) {
			final BuildingData att2 = att.getData();
			if (att2 != null) {
				// No gain while any unit of the party is still in tier 0 or 1
				if (owner != null && (homeIndex == 7 || homeIndex == 6)) {
					int i = 0;
					while (i < owner.units.size()) {
						if (((Unit) owner.units.elementAt(i)).tier == 0
								|| ((Unit) owner.units.elementAt(i)).tier == 1) {
							return;
						}
						++i;
					}
				}
				final int n = att2.gaugeGain;
				// Inspiration always stays at or below 100, so the trait check below fires only at
				// the cap.
				inspiration = Game.min(((att2.gaugeBonus != 0) ? Game.roll(att2.gaugeBonus + 1) : 0) + n + inspiration, 100);
				if (inspiration == 100 && att2.traitId != -1) {
					final int num = att2.traitId;
					// A cooldown of -1 marks a trait as still locked, so it is unlocked and
					// counted only once.
					if (cooldowns[num] == -1) {
						cooldowns[num] = 0;
						game.skills[num].unlock();
						final int countTraits = countTraits();
						if (countTraits > game.bestTraitCount) {
							game.bestTraitCount = countTraits;
						}
					}
					// The trait action is queued only when no trait is already held in homeIndex2.
					if (homeIndex2 == -1) {
						homeIndex2 = num;
						actionPending = 1;
						actionType = 11;
						actionAmount = num;
						targetIndex = -1;
					}
				}
			}
		}
	}

	// Picks one effect at random and raises the matching value from the building's data
	private void applyEffect(final Building att, final GroupRecord tremor) {
		int amount = 0;
		// Without building data, n is 0, which is the attack branch. A statusBase of 0 narrows the
		// roll, so effects come far more often. The branch numbers 0 to 4 match the actionType
		// they queue. Any n with no branch gives nothing.
		if (mode != 3) {
			int n;
			if (att != null) {
				final BuildingData data = att.getData();
				if (data == null) {
					n = 0;
				} else if (data.statusBase == 0) {
					n = Game.random(6);
				} else {
					n = Game.random(121);
				}
			} else {
				n = Game.random(121);
			}
			if (n == 0) {
				int gain;
				if (att == null) {
					gain = 0;
				} else {
					final Building att2 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l = ((att2 != null) ? att2 : att).getData();
					if (baseAttack < l.attackValue()) {
						// Gain is a random 6 to 9 percent of the gap to the building's value. For
						// example, (500 - 200) * 8 / 100 = 24. Integer division turns gaps of
						// about 11 or less into no gain.
						gain = (l.attackValue() - baseAttack) * (Game.random(4) + 6) / 100;
						if (gain <= 0) {
							gain = 0;
						}
					} else {
						gain = 0;
					}
					// Keeps the stat at or below 999.
					if (baseAttack + gain > 999) {
						gain = 999 - baseAttack;
					}
					if (gain <= 0) {
						gain = 0;
					}
				}
				if (gain > 0) {
					actionType = 0;
					actionAmount = gain;
					actionPending = 1;
				}
			} else if (n == 2) {
				if (att != null) {
					final Building att3 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l2 = ((att3 != null) ? att3 : att).getData();
					int gain;
					if (baseDefense < l2.defenseValue()) {
						gain = (l2.defenseValue() - baseDefense) * (Game.random(4) + 6) / 100;
						if (gain <= 0) {
							gain = 0;
						}
					} else {
						gain = 0;
					}
					if (baseDefense + gain > 999) {
						gain = 999 - baseDefense;
					}
					if (gain > 0) {
						amount = gain;
					}
				}
				if (amount > 0) {
					actionType = 2;
					actionAmount = amount;
					actionPending = 1;
				}
			} else if (n == 1) {
				if (att != null) {
					final Building att4 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l3 = ((att4 != null) ? att4 : att).getData();
					int gain;
					if (baseRange < l3.rangeValue()) {
						gain = (l3.rangeValue() - baseRange) * (Game.random(4) + 6) / 100;
						if (gain <= 0) {
							gain = 0;
						}
					} else {
						gain = 0;
					}
					if (baseRange + gain > 999) {
						gain = 999 - baseRange;
					}
					if (gain > 0) {
						amount = gain;
					}
				}
				if (amount > 0) {
					actionType = 1;
					actionAmount = amount;
					actionPending = 1;
				}
			} else if (n == 3) {
				if (att != null) {
					final Building att5 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l4 = ((att5 != null) ? att5 : att).getData();
					int gain;
					if (baseSpeed < l4.speedValue()) {
						gain = (l4.speedValue() - baseSpeed) * (Game.random(4) + 6) / 100;
						if (gain <= 0) {
							gain = 0;
						}
					} else {
						gain = 0;
					}
					if (baseSpeed + gain > 999) {
						gain = 999 - baseSpeed;
					}
					if (gain > 0) {
						amount = gain;
					}
				}
				if (amount > 0) {
					actionType = 3;
					actionAmount = amount;
					actionPending = 1;
				}
			} else if (n == 4) {
				int n3;
				// The tremor's width is the base amount, and a positive height adds a roll. A zero
				// width or height gives a base of 0.
				if (tremor != null && tremor.width != 0 && tremor.height != 0) {
					n3 = tremor.width;
					if (tremor.height > 0) {
						n3 += ((tremor.height != 0) ? Game.roll(tremor.height + 1) : 0);
					}
					if (n3 < 0) {
						n3 = 0;
					}
				} else {
					n3 = 0;
				}
				if (att != null) {
					final Building att6 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l5 = ((att6 != null) ? att6 : att).getData();
					if (l5.recoveryBase != 0 || l5.recoveryBonus != 0) {
						int n6 = n3 + l5.recoveryBase;
						if (l5.recoveryBonus > 0) {
							n6 = ((l5.recoveryBonus != 0) ? Game.roll(l5.recoveryBonus + 1) : 0) + n6;
						}
						if (n6 >= 0) {
							amount = n6;
						}
					} else {
						amount = n3;
					}
				} else {
					amount = n3;
				}
				if (amount > 0) {
					actionType = 4;
					actionAmount = amount;
					actionPending = 1;
				}
			} else if (n == 6) {
				if (att != null) {
					final Building att7 = game.map.buildingAt(att.tileX, att.tileY);
					final BuildingData l7 = ((att7 != null) ? att7 : att).getData();
					if (l7.statusBase != 0 || l7.statusBonus != 0) {
						int n7 = l7.statusBase;
						if (l7.statusBonus > 0) {
							n7 = ((l7.statusBonus != 0) ? Game.roll(l7.statusBonus + 1) : 0) + n7;
						}
						if (n7 >= 0) {
							amount = n7;
						}
					}
				}
				if (amount > 0) {
					setStatus(amount);
				}
			}
		}
	}

	private void sendCommand(final int[] array) {
		// A batchIndex of -1 means append. Otherwise the command is inserted at batchIndex, and
		// the index moves up so later commands stay in the order they were sent.
		if (batchIndex == -1) {
			animQueue.add(array);
		} else {
			animQueue.insert(array, batchIndex);
			++batchIndex;
		}
	}

	private void sendCommandAt(final int[] command, final int offsetX, final int offsetY) {
		// Only the first two values of command are used.
		sendCommand(new int[]{2, command[0], command[1], 0, 0, offsetX, offsetY});
	}

	// Steps toward (n, n2); returns true once the point is reached
	private boolean moveToward(final float n, final float n2, float n3) {
		boolean b = true;
		// A speed from 0 up to 0.1 means "use the unit's own speed". A negative speed jumps
		// straight to the point.
		if (0.0f <= n3 && n3 < 0.1f) {
			n3 = computeSpeed();
		}
		final float n4 = n - posX;
		final float n5 = n2 - posY;
		if (n3 < 0.0f) {
			posX = n;
			posY = n2;
		} else {
			final float n6 = n4 * n4 + n5 * n5;
			// Within 0.5 units (squared distance 0.25), the point counts as reached and no
			// velocity is set.
			if (!(n6 < 0.25f)) {
				// Shortens the step to the remaining distance so the unit doesn't overshoot.
				if (n6 < n3 * n3 && MathUtil.sign(n6) >= 0) {
					n3 = MathUtil.sqrt(n6);
				}
				final Vector3 direction = new Vector3(n4, n5);
				if (direction.x == 0.0f && direction.y == 0.0f && direction.z == 0.0f) {
					throw new ArithmeticException();
				}
				final float c2 = MathUtil.sqrt(direction.x * direction.x + direction.y * direction.y
						+ direction.z * direction.z);
				if (c2 != 0.0f) {
					direction.x /= c2;
					direction.y /= c2;
					direction.z /= c2;
				}
				// The velocity for this step is stored in happiness and speed2. The method returns
				// false while the unit is still moving.
				happiness = direction.x * n3;
				speed2 = direction.z * n3;
				b = false;
			}
		}
		return b;
	}

	private boolean isTileFree(final MapTile c) {
		boolean b = false;
		if (owner != null) {
			for (int i = 0; i < owner.units.size(); ++i) {
				final Unit unit = (Unit) owner.units.elementAt(i);
				if (unit != null && unit != this
						&& ((unit.animation.size == 0) ? unit.currentCell
								: (MapTile) ((Object[]) unit.animation.peek())[0]) == c) {
					return b;
				}
			}
		}
		return true;
	}

	private Object[] chooseTarget(final GroupRecord group) {
		if (group.members.length > 0 && group.members.length > 0
				&& owner.items.size() > 0) {
			// Starts at a random member and wraps around. Adding the length before the modulo
			// keeps the index non-negative.
			int memberIndex = Game.random(group.members.length);
			for (int i = 0; i < group.members.length; ++i) {
				final Item item = game.items[group.members[memberIndex]];
				// A category 0 item needs no building, so a random tile is returned with null
				// data.
				if (item.category == 0) {
					return new Object[]{null, pickRandomTile()};
				}
				int buildingIndex = Game.random(owner.items.size());
				for (int j = 0; j < owner.items.size(); ++j) {
					final Building building = (Building) owner.items.elementAt(buildingIndex);
					final MapTile c2 = game.map.tiles[building.tileY][building.tileX];
					if (c2.hasFlag(256)) {
						boolean taken = false;
						for (int k = 0; k < owner.units.size(); ++k) {
							// A building whose tile is already some unit's nextCell is skipped.
							if (((Unit) owner.units.elementAt(k)).nextCell == c2) {
								taken = true;
								break;
							}
						}
						if (!taken) {
							final BuildingData data = building.getData();
							if (data.category == item.category) {
								// Returns {building data, tile}. Null means no member matched a
								// free building of its category.
								return new Object[]{data,
										game.map.tiles[building.tileY][building.tileX]};
							}
							buildingIndex = (buildingIndex + 1 + owner.items.size())
									% owner.items.size();
						}
					}
				}
				memberIndex = (memberIndex + 1 + group.members.length)
						% group.members.length;
			}
		}
		return null;
	}

	private void resetToSpawn() {
		resetAnimation();
		clearTargets();
		setAction(0);
		target = null;
		// The tile coordinates come back as [x, y], while tiles is indexed [y][x].
		final int[] ac2 = game.toTileCoords((int) posX, (int) posY);
		final MapTile cn = game.map.tiles[ac2[1]][ac2[0]];
		// Without an overlay, the unit falls back to the nearest slot. Otherwise it walks to a
		// random tile of the overlay.
		if (cn.overlay == null) {
			moveToNearestSlot(true);
		} else {
			final MapTile c3 = (MapTile) cn.overlay.tiles
					.elementAt(Game.random(cn.overlay.tiles.size()));
			actionSlot = c3.getType().id;
			startMove(1, c3.direction(), c3.x, c3.y);
		}
	}

}
