package app.unit;

import core.Game;
import java.util.Vector;

import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;
import model.Building;
import app.model.GroupRecord;
import app.model.Item;
import app.model.NpcRecord;
import model.UnitType;

public final class Unit2 extends Unit3 {
	public Unit2 partner;
	public Unit currentAction;
	public Unit target;
	public boolean active;
	public District owner;
	public MapTile cell;
	public Unit2 leader;
	public Unit3 follower;
	public Unit3 dam;
	public int attackResult;
	public int attackRange;

	public int equipIndex;
	public ObjectList attackTarget;
	public ObjectList animQueue;
	public int tileX;
	public int tileY;
	public int actionType;
	public int actionAmount;
	public int actionPending;
	public int effectTimer;
	public int targetIndex;
	public int dirTimer;
	public int timer;
	public float posX;
	public float posY;
	public float happiness, speed2;
	public int attackState;
	public int level;
	public int level2;
	public int charId;
	public int attrValue;
	public int alStat;
	public int attemptCount;
	public int agStat;
	public int aaStat;
	public int group;
	public int kind;
	public int flags2;
	public int facing;
	private int cooldown2;
	public int breedCount;
	public int agility;
	public int homeIndex;
	public int homeIndex2;
	public int spawnDelay;

	private static Game game;
	private float[][] pathPoints;

	public final int getStatTotal(boolean withBonus) {
		int limit = 999;
		int total = this.baseSpeed;
		if (withBonus) {
			total += getStatBonus();
		}
		// The cap applies only above; a negative bonus can still make the total negative. For
		// example, 950 plus a bonus of 80 returns 999.
		return total <= 999 ? total : limit;
	}

	public final boolean isActiveAtHour(int hour) {
		Building building;
		int startHour;
		int endHour;
		if (this.homeIndex != -1) {
			building = game.buildings[this.homeIndex];
		} else {
			building = null;
		}

		if (building != null) {
			// The building's upkeep is the start hour and its radius the end hour; without a home
			// the window is 23 to 9.
			startHour = building.upkeep;
		} else {
			startHour = 23;
		}
		if (building != null) {
			endHour = building.radius;
		} else {
			endHour = 9;
		}
		// Start equal to end gives an empty range that is never active. With the defaults (23 to
		// 9), hours 23 and 0..8 are active and 9..22 are not.
		if (endHour >= startHour) {
			return hour >= startHour && hour < endHour;
		}
		// the range wraps past midnight
		return hour >= startHour || hour < endHour;
	}

	public final void initPartners() {
		int partnerIndex;
		int j;
		int bestIndex;
		NpcRecord npcRecord;
		int i;
		int i2;
		int candidateValue;
		int candidateIndex;
		int l;
		int findIndex;
		int[] values;
		int[] indices;
		Unit3[] sorted;

		// Runs once only: an already populated children array is left untouched.
		if (children != null && children.length > 0) {
			return;
		}
		children = new Unit3[3];
		// Category 1 draws candidates from NPC list 0 and every other category from list 1.
		if (this.category != 1) {
			partnerIndex = 1;
		} else {
			partnerIndex = 0;
		}
		Vector npcs = game.getNpcs(partnerIndex);

		bestIndex = Game.randomIndex(npcs.size());

		for (i = 0; i < children.length; i++) {
			children[i] = null;
		}
		for (i2 = 0; i2 < children.length - 1; i2++) {
			npcRecord = (NpcRecord) npcs.elementAt(bestIndex);
			// Candidates are taken consecutively from a random start and wrap around the list.
			// With a single record both children share it, and an empty list cannot be indexed.
			bestIndex = (bestIndex + 1 + npcs.size()) % npcs.size();
			children[i2] = new Unit3(2, npcRecord.x);
			children[i2].rank = -1;
			children[i2].tier = this.tier;
			children[i2].unitType = this.unitType;
			game.extraUnits.addElement(children[i2]);
		}
		// indices holds the stat sums being sorted and values holds the original child positions,
		// so the names are swapped relative to their content.
		indices = new int[children.length - 1];
		values = new int[indices.length];
		sorted = new Unit3[children.length];
		for (j = 0; j < sorted.length; j++) {
			sorted[j] = null;
		}
		for (candidateIndex = 0; candidateIndex < indices.length; candidateIndex++) {
			indices[candidateIndex] = children[candidateIndex].baseAttack
					+ children[candidateIndex].baseDefense + children[candidateIndex].baseRange
					+ children[candidateIndex].baseSpeed;

			values[candidateIndex] = candidateIndex;
		}
		// sort the candidates by their stat sum, lowest first
		for (candidateValue = 1; candidateValue < indices.length; candidateValue++) {
			for (i = 0; i < indices.length - candidateValue; i++) {
				if (indices[i] > indices[i + 1]) {
					i2 = indices[i];
					indices[i] = indices[i + 1];
					indices[i + 1] = i2;
					l = values[i];
					values[i] = values[i + 1];
					values[i + 1] = l;
				}
			}
		}
		for (findIndex = 0; findIndex < values.length; findIndex++) {
			sorted[findIndex] = children[values[findIndex]];
		}
		// Only the first two slots are filled; the last slot stays null and is the free slot the
		// pairing search in updateBehavior looks for.
		children = sorted;
	}

	public final void triggerEvent(int buildingIndex) {
		if (game.buildings[buildingIndex].stage == 0) {
			game.buildings[buildingIndex].markBuilt();
			if (!BitUtils.testBits(this.flags2, 262144)) {
				String message = StringUtil
						.format("<co=FFFF00><0></co>\u804c\u4e1a<co=FFFF00>\u300e<1>\u300f</co>\u53d1\u73b0",
								this.formatPrefix(true) + "\t" + game.buildings[buildingIndex].name);
				game.addLog(message, this.uid);
			}
			if (game.buildings[buildingIndex].cooldown != -1) {
				game.postEvent(12, null, new int[] {
						game.buildings[buildingIndex].cooldown, this.uid });
			}
		}
	}

	public final void onRetire(boolean checkExtra) {
		this.flags2 = BitUtils.or(this.flags2, 8388608);
		if (this.mode == 0) {
			game.extraSlots[this.attackResult].delay++;
		}
		if (!checkExtra) {
			this.setStance(1);
		}
	}

	public final void update() {
		this.cooldown2 = -1;
		if (this.tier == 0) {
			// Wraps to 0 at 2147483647 so the tick counter stays non-negative.
			this.group = (this.group + 1) % 2147483647;
			return;
		}
		if (this.mode != 2) {
			this.runCommands();
			/**
			 * 유닛 위치[x,y] 를 소수점 연속좌표값을 사용.
			 */
			int i = this.getSpeed() >= 4.0F ? 2 : 1;
			boolean isSlow = this.kind == 0 && (this.happiness != 0 || this.speed2 != 0);
			if (isSlow) {
				this.group = (i + this.group) % 2147483647;
			} else if (this.kind == 6) {
				this.group++;
			} else if (this.kind == 3) {
				this.group++;
			} else if (this.kind == 4) {
				this.group++;
			} else if (this.kind == 16) {
				this.group++;
			} else if (this.kind == 7 && this.target != null) {
				this.group++;
			} else if (this.kind == 19) {
				this.group++;
			} else if (this.kind == 9) {
				this.group++;
			} else if (this.kind == 20) {
				this.group++;
			} else if (this.kind == 21) {
				this.group++;
			} else if (this.kind == 8) {
				this.group++;
			} else if (this.kind == 22) {
				this.group++;
			} else if (this.kind == 23) {
				this.group++;
			} else if (this.kind == 24) {
				this.group++;
			} else {
				// Any kind not listed stops animating, and the counter restarts from 0.
				this.group = 0;
			}
			/**
			 * 이미지 보정
			 */
			if (this.happiness != 0 || this.speed2 != 0) {
				// Precedence makes hx = dx + 2*dy and hy = dy - dx/2, a skewed axis pair. A step
				// of (1,0) gives (1,-0.5) and faces 1; (0,1) gives (2,1) and also faces 1; (1,-1)
				// gives (-1,-1.5) and faces 0. When both magnitudes are equal, the previous facing
				// is kept.
				float hx = this.happiness + this.speed2 * 20.0F / 10.0F;
				float hy = this.speed2 - this.happiness * 10.0F / 20.0F;
				float absX = hx >= 0 ? hx : -hx;
				float absY = hy >= 0 ? hy : -hy;

				if (absX > absY) {
					if (hx < 0)
						this.facing = 3;
					else
						this.facing = 1;
				} else if (absX < absY) {
					if (hy < 0)
						this.facing = 0;
					else
						this.facing = 2;
				}
			}
			// The tile is read before the move so that a tile change can be detected afterwards.
			int[] tileIndex = game.tileAt((int) this.posX, (int) this.posY);
			int tileCol = tileIndex[0];
			int tileRow = tileIndex[1];
			this.posX += this.happiness;
			this.posY += this.speed2;

			MapTile tile = game.map.getTileAt(this.posX, this.posY);
			int tileHeight = tile != null ? tile.getDefense() : 0;
			int heightDelta = tileHeight - this.level2;
			// Height eases toward the tile height by 3 per tick without overshooting: from 0
			// toward 10 it goes 3, 6, 9, 10.
			if (heightDelta > 0)
				this.level2 = Game.min(this.level2 + 3, tileHeight);
			else if (heightDelta < 0)
				this.level2 = Game.max(this.level2 - 3, tileHeight);
			// The movement deltas apply for one tick only; new input must set them again.
			this.happiness = 0.0f;
			this.speed2 = 0.0f;
			/**
			 * 타일 변경.
			 */
			if ((this.mode == 0 || this.mode == 3)
					&& tile != null && (tileCol != tile.col
							|| tileRow != tile.row)) {
				UnitType unitType = tile.getCenterUnitType();
				// Entering a tile whose centre type cost is neither 8 nor 9 costs one morale
				// point.
				if (unitType != null && unitType.cost != 8) {
					if (unitType.cost != 9)
						this.reduceMorale(1);
				}
			}
			this.updateTimers();
		}
	}

	public final void addAtkBonus(int amount) {
		this.baseAttack = Game.min(this.baseAttack + amount, 999);
		this.baseAttack = Game.max(this.baseAttack, 0);
	}

	public final void updateTimers() {
		if (this.targetIndex != -1) {
			this.effectTimer++;
			// The effect marker expires after dirTimer ticks, and pending actions wait until it
			// has gone.
			if (this.effectTimer >= this.dirTimer) {
				this.targetIndex = -1;
			}
		}
		if (this.targetIndex == -1 && this.actionPending > 0) {
			this.actionPending++;
			// Type 5 adds its whole amount to attackState after 25 ticks. Types 7 and 11 merely
			// wait 100 ticks, and types 8 to 10 wait 200.
			if (this.actionType == 5) {
				if (this.actionPending < 25) {
					return;
				}
				this.attackState += this.actionAmount;
			} else if (this.actionType == 7) {
				if (this.actionPending < 100) {
					return;
				}
			} else if (this.actionType == 8 || this.actionType == 9 || this.actionType == 10) {
				if (this.actionPending < 200) {
					return;
				}
			} else if (this.actionType == 11) {
				if (this.actionPending < 100) {
					return;
				}
			} else {
				// From tick 31 each pass applies one chunk and resets the counter to 30, so the
				// amount drains one chunk per tick. Integer division truncates toward zero: 12
				// drains in steps of 2,2,1,1,1,1,1,1,1,1. Once the amount reaches 0 the counter
				// runs on to 60 (or 40) and then clears.
				if (this.actionPending >= 31 && this.actionAmount != 0) {
					// Type 4 is never drained in chunks; after 40 ticks the whole amount is paid
					// out as gold in one step.
					if (this.actionType != 4) {
						// apply a fifth of the remaining amount, at least one point
						int change = this.actionAmount / 5;
						if (change == 0) {
							if (this.actionAmount > 0) {
								change = Game.min(1, this.actionAmount);
							}
							if (this.actionAmount < 0) {
								change = Game.max(-1, this.actionAmount);
							}
						}
						this.actionAmount -= change;
						this.actionPending = 30;
						if (this.actionType == 0) {
							this.baseAttack = game.max(change + this.baseAttack, 0);
							this.baseAttack = game.min(this.baseAttack, 999);
						} else if (this.actionType == 2) {
							this.baseDefense = game.max(change + this.baseDefense, 0);
							this.baseDefense = game.min(this.baseDefense, 999);
						} else if (this.actionType == 1) {
							this.baseRange = game.max(change + this.baseRange, 0);
							this.baseRange = game.min(this.baseRange, 999);
						} else if (this.actionType == 3) {
							this.baseSpeed = game.max(change + this.baseSpeed, 0);
							this.baseSpeed = game.min(this.baseSpeed, 999);
						} else if (this.actionType == 6) {
							// The range gain has a floor of 0 but, unlike the stats, no 999 cap.
							this.attackRange = game.max(this.attackRange + change, 0);
							game.onRangeGained(change);
						}
					}
				}
				if (this.actionType != 0 && this.actionType != 2 && this.actionType != 1
						&& this.actionType != 3) {
					if (this.actionPending < 40) {
						return;
					}
					if (this.actionType == 4) {
						game.adjustGold(this.actionAmount);
						game.logEvent(0, 5, this.actionAmount);
					}
				} else if (this.actionPending < 60) {
					return;
				}
			}
			this.actionPending = 0;
		}
	}

	public final void addDefBonus(int amount) {
		this.baseDefense = Game.min(this.baseDefense + amount, 999);
		this.baseDefense = Game.max(this.baseDefense, 0);
	}

	public final void updateBehavior() {

		MapTile centerTile = null;
		try {
			int hour = game.elapsedSeconds() / 3600;
			this.getData();
			if (this.animQueue.size > 0 || this.mode == 2) {
				return;
			}
			if (this.mode != 0 && this.mode != 1 && this.mode != 3) {
				return;
			}
			if (this.tier == 0) {
				if (hour == 20 && this.currentAction == null
						&& !BitUtils.testBits(this.flags2, 2097152)) {
					game.postEvent(193, null, null);
					this.flags2 = BitUtils.or(this.flags2, 2097152);
				}
			} else {
				actionType: {
					centerTile = game.map.getTileAt(this.posX, this.posY);
					centerTile.getCenterOverlay();
					if (this.kind != 3 && this.kind != 4 && this.kind != 16) {
						if (this.kind == 0) {
							if (!this.planMove()) {
								this.moveToTarget(true);
							}
						} else if (this.kind != 9 && this.kind != 8) {
							if (this.kind == 7) {
								if (this.isActiveAtHour(hour)) {
									if (this.target != null) {
										this.target.linked.detach(this);
									}
									this.releaseTarget();
									if (!this.planMove()) {
										this.moveToTarget(true);
									}
								} else {
									if (this.target == null) {
										if (this.target != null || this.cell != null) {
											this.timer++;
											if (this.timer >= 10) {
												if (!this.planMove()) {
													this.moveToTarget(true);
												}
											}
										} else {
											this.resetToSpawn();
										}
									} else {
										Unit target = game.map.unitAt(this.target.column, this.target.row);
										if (target == null) {
											target = this.target;
										}
										UnitType targetType = this.target.getTypeInfo();
										boolean continueAttack = true;
										this.timer++;

										if (this.timer == 1) {
											targetType.gainExp();
											Item item = game.items[targetType.variant];
											// The facing comes from the item's cost table, indexed
											// by the target's facing and shifted by the tile
											// offset. With 16 entries, width 2 and offset (1,0),
											// the index grows by 16 - 0 - 8 = 8. Out-of-range
											// results fall back to entry 0.
											if (item.costs.length > target.getFacing() && target.getFacing() != -1) {
												int[] offset = centerTile.getOffsetFrom(targetType);
												int combatIndex = target.getFacing();
												if (targetType.variant != -1) {
													combatIndex += game.items[targetType.variant].costs.length
															- offset[1] * targetType.getWidth() * 4 - (offset[0] + 1) * 4;
												}
												if (combatIndex >= item.costs.length || combatIndex < 0) {
													combatIndex = 0;
												}
												this.facing = item.costs[combatIndex];
											}
											// An equipIndex of 0 is treated the same as none.
											if (this.equipIndex > 0) {
												GroupRecord combatRecord = game.groups[this.equipIndex];

												if (Game.indexOf(combatRecord.members, item.x) == -1) {
													// The last attack target is dropped only while more
													// than one remains, so the first entry is kept.
													if (this.attackTarget.size > 1) {
														this.attackTarget.removeAt(this.attackTarget.size - 1);
													}

													this.equipIndex = -1;
													continueAttack = false;
												} else {
													this.equipIndex = combatRecord.x;
												}
											} else {
												continueAttack = false;
											}
											if (!continueAttack && item.stats.length > 0) {
												this.equipIndex = item.stats[Game.randomIndex(item.stats.length)];
												if (this.equipIndex != -1) {
													this.attackTarget.add(game.types[game.groups[this.equipIndex].size]);
												}
											}
										}
										int animFrame = 60;
										if (this.equipIndex != -1) {
											animFrame = game.groups[this.equipIndex].radius;
										}
										// In mode 3 the frame length is 180 and the 40% effect is
										// skipped. Otherwise, with 60 ticks, the effect lands at
										// tick 24 and ammo is recovered at tick 30.
										if (this.mode == 3) {
											animFrame = 180;
										} else if (this.timer == (animFrame * 40) / 100) {
											this.applyEffect(target,
													this.equipIndex != -1 ? game.groups[this.equipIndex] : null);
											if (this.equipIndex != -1) {
												// Offsetting by 300 keeps the effect marker clear of
												// the plain group indexes it is made from.
												this.targetIndex = this.equipIndex + 300;
												this.dirTimer = 20;
												this.effectTimer = 0;
											}
										}

										if (this.timer == (animFrame * 50) / 100
												&& target.getTypeInfo().ammoPerShot > 0) {
											int recoveredAmmo;
											int actualTributeTarget;
											int prevFacing;
											int prevActionType;
											Unit ammoTarget;

											if (target == null) {
												recoveredAmmo = 0;
											} else {
												ammoTarget = game.map.unitAt(target.column, target.row);
												if (ammoTarget == null) {
													ammoTarget = target;
												}
												// Recovered ammo is capped by maxOwnedUnique.
												recoveredAmmo = Game.min(ammoTarget.getReload(), this.maxOwnedUnique);
											}
											if (recoveredAmmo > 0) {
												recoveredAmmo = Game.min(recoveredAmmo, this.maxOwnedUnique);
												game.addResource(recoveredAmmo);
												game.logEvent(0, 1, recoveredAmmo);
												prevActionType = this.attrValue;
												actualTributeTarget = this.targetIndex;
												this.spendStamina(recoveredAmmo);
											}
											if (recoveredAmmo > 0) {
												prevFacing = this.attrValue;
												game.recordAction(this.charId, prevFacing, recoveredAmmo);
											}
										}
										if (this.timer < animFrame) {
											break actionType;
										}
										this.applyTerrainBonus(this.target);
										this.applyBuilding(this.target);
										Unit combatTarget = this.target;
										if (this.mode == 0) {
											Unit combatTargetForType = game.map.unitAt(combatTarget.column,
													combatTarget.row);
											if (combatTargetForType == null) {
												combatTargetForType = combatTarget;
											}
											UnitType combatType = combatTargetForType.getType();
											if (combatType.fatigue != 0 || combatType.luck != 0) {
												int fatigue = combatType.fatigue;
												// Fatigue is the base plus a random roll up to luck,
												// floored at 0, so a negative base can be cancelled
												// out.
												if (combatType.luck > 0) {
													int luckRoll = 0;
													if (combatType.luck != 0) {
														luckRoll = Game.randomUpTo(combatType.luck + 1);
													}
													fatigue += luckRoll;
												}
												if (fatigue < 0) {
													fatigue = 0;
												}
												this.init(this.homeIndex2, fatigue);
											}
										}
										// These target variants move the unit to a nearby tile
										// within 4 after the action.
										if (targetType != null && (targetType.variant == 38
												|| targetType.variant == 22 || targetType.variant == 23
												|| targetType.variant == 24 || targetType.variant == 25)) {
											int[] pos = game.nearbyTile(this.target.column, this.target.row, 4);
											this.posX = pos[0];
											this.posY = pos[1];
										}
										if (this.target != null) {
											this.target.linked.detach(this);
										}
										this.target = null;
										if (!this.pursueOrders()) {
											break actionType;
										}
										if (!this.planMove()) {
											this.moveToTarget(true);
										}
									}
								}
							} else if (this.kind == 19) {
								if (this.isActiveAtHour(hour)) {
									this.releaseTarget();
									if (!this.planMove()) {
										this.moveToTarget(true);
									}
								} else {
									this.timer++;
									int midAnimFrame = 60;
									if (this.mode == 3) {
										midAnimFrame = 180;
									}

									// Adds one morale point every 4 ticks while the unit stays.
									if (this.timer % 4 == 0) {
										this.addMorale2(1);
									}
									// The unit leaves only when spawnDelay has reached 50 and the
									// frame has run out (60 ticks, or 180 in mode 3).
									if (this.spawnDelay >= 50 && this.timer > midAnimFrame) {
										this.timer = 0;
										if (this.target != null) {
											this.target.linked.detach(this);
										}
										this.target = null;
										if (!this.pursueOrders()) {
											break actionType;
										}
										if (!this.planMove()) {
											this.moveToTarget(true);
										}
									}
								}
							} else if (this.kind == 20) {
								this.timer++;
								int startAnimFrame = 60;
								if (this.mode == 1) {
									if (this.equipIndex != -1) {
										startAnimFrame = game.groups[this.equipIndex].radius;
									}
									if (this.timer == (startAnimFrame * 40) / 100) {
										if (this.attemptCount % 3 == 0) {
											this.startCooldown(Game.rollA(this, this.owner));
											this.attemptCount++;
										} else if (this.attemptCount % 2 == 1) {
											this.startCooldown(Game.rollB(this, this.owner));
											this.attemptCount++;
										} else if (this.attemptCount % 3 == 2) {
											this.startCooldown(Game.rollC(this, this.owner));
											this.attemptCount++;
										}
									}
								}

								if (this.timer > startAnimFrame) {
									this.timer = 0;
									// Three attempts in mode 1 end in defending instead of looking
									// for new orders.
									if (this.mode == 1 && this.attemptCount >= 3) {

										this.resetAnimation();
										this.queueIdle(0);
										this.startDefending();
									} else {
										if (this.target != null) {
											this.target.linked.detach(this);
										}
										this.target = null;
										if (!this.pursueOrders()) {
											break actionType;
										}
										if (!this.planMove()) {
											this.moveToTarget(true);
										}
									}
								}
							} else if (this.kind == 21) {
								this.timer++;
								if (this.timer > 60) {
									int popValue = this.owner.getPower();
									int roll = Game.randomIndex(4);

									if (roll == 0) {
										popValue += this.getAttack(true);
									} else if (roll == 1) {
										popValue += this.getPopulationBonus(true);
									} else if (roll == 2) {
										popValue += this.getBuildCount(true);
									} else if (roll == 3) {
										popValue += this.getStatTotal(true);
									}

									// Status is one tenth of the owner's power plus one of four
									// randomly chosen stats.
									this.setStatus(popValue / 10);
									// The partner link is cleared on both sides.
									if (this.partner != null) {
										this.partner.partner = null;
									}
									this.partner = null;
									this.timer = 0;
									if (this.target != null) {
										this.target.linked.detach(this);
									}
									this.target = null;
									if (!this.pursueOrders()) {
										break actionType;
									}
									if (!this.planMove()) {
										this.moveToTarget(true);
									}
								}
							} else if (this.kind == 22 || this.kind == 24) {
								this.timer++;
								if (this.timer > 10) {
									boolean firstMatch = false;
									boolean swap = false;
									int freeSlot;
									int partnerSlot;
									int i;
									// Pairing needs two tier-4 units with no leader, different
									// owners, different categories and different dams and
									// followers.
									if (this.partner != null && this.partner.owner != null && this.leader == null
											&& this.partner.leader == null && this.tier == this.partner.tier
											&& this.tier == 4 && this.owner != this.partner.owner
											&& (this.dam == null || this.dam != null && this.dam != this.partner.dam)
											&& (this.follower == null
													|| this.follower != null && this.follower != this.partner.follower)
											&& this.category != this.partner.category) {
										freeSlot = -1;
										for (i = 0; i < this.children.length; i++) {
											if (this.children[i] == null) {
												freeSlot = i;
												break;
											}
										}
										// A new partner takes the first free slot, with rank set
										// to the lower of the two stat totals, capped at 300.
										if (freeSlot != -1) {
											this.children[freeSlot] = this.partner;
											this.children[freeSlot].rank = 0;
											System.out.println("lovers_[n].skinship_" + this.children[freeSlot].rank);
											if (this.category == 0) {
												game.postEvent(22, null, new int[] {this.uid,this.partner.uid });
											}
											firstMatch = true;
										}
										partnerSlot = freeSlot;
										if (!firstMatch) {
											int i2 = 0;
											while (true) {
												if (i2 >= this.children.length) {
													break;
												}
												if (this.children[i2] == this.partner) {
													swap = true;
													partnerSlot = i2;
													break;
												}
												i2++;
											}
										}
										int myValue1;
										int partnerValue1;
										if (firstMatch) {
											// agStat holds the slot index, which is also passed as
											// the amount of action 8 or 9.
											this.agStat = freeSlot;
											if (this.children[this.agStat] != null) {
												myValue1 = this.getStatTotal(true);
												partnerValue1 = this.partner.getStatTotal(true);
												if (myValue1 >= partnerValue1) {
													myValue1 = partnerValue1;
												}
												if (myValue1 > 300) {
													myValue1 = 300;
												}
												this.children[freeSlot].rank = myValue1;
												// The follow-up action is queued only when no effect
												// or action is already pending.
												if (this.targetIndex == -1 && this.actionPending == 0) {
													this.actionPending = 1;
													this.actionType = 8;
													this.actionAmount = this.agStat;
												}
												this.addConsultation();
											}
										}
										// An existing partner gains twice the lower stat total,
										// capped at 100, and the rank is capped at 300. For
										// example, totals 120 and 90 add 100, so rank 250 becomes
										// 300.
										if (swap) {
											myValue1 = this.getStatTotal(true) * 2;
											partnerValue1 = this.partner.getStatTotal(true) * 2;
											if (myValue1 >= partnerValue1) {
												myValue1 = partnerValue1;
											}
											if (myValue1 >= 100) {
												myValue1 = 100;
											}
											this.agStat = partnerSlot;
											if (this.children[this.agStat] != null) {
												this.children[this.agStat].rank = Game.min(myValue1 + this.children[this.agStat].rank, 300);
												if (this.targetIndex == -1 && this.actionPending == 0) {
													this.actionPending = 1;
													this.actionType = 9;
													this.actionAmount = this.agStat;
												}
												this.addConsultation();
											}
										}
									}
									if (!firstMatch && !swap) {
										if (this.target != null && (this.target.getTypeId() == 126
												|| this.target.getTypeId() == 336 || this.target.getTypeId() == 83)) {
											this.setStatus(Game.randomIndex(3) + 1);
										} else {
											int popValue = this.owner.getPower();
											int roll = Game.randomIndex(4);

											if (roll == 0) {
												popValue += this.getAttack(true);
											} else if (roll == 1) {
												popValue += this.getPopulationBonus(true);
											} else if (roll == 2) {
												popValue += this.getBuildCount(true);
											} else if (roll == 3) {
												popValue += this.getStatTotal(true);
											}
											this.setStatus(popValue / 10);
										}
									}
									this.partner = null;
									this.timer = 0;
									if (this.target != null) {
										this.target.linked.detach(this);
									}
									this.target = null;
									if (!this.pursueOrders()) {
										break actionType;
									}
									if (this.planMove()) {
										break actionType;
									}
									// If no move can be planned, the unit is deactivated.
									this.deactivate();
									break actionType;
								}
							} else if (this.kind == 23) {
								this.timer++;
								if (this.timer++ >= 50) {
									this.resetAnimation();
									if (this.target != null) {
										this.target.linked.detach(this);
									}
									this.target = null;
									if (!this.pursueOrders()) {
										break actionType;
									}
									if (!this.planMove()) {
										this.deactivate();
									}
								}
							}
						} else {
							Building building;
							if (this.homeIndex != -1) {
								building = game.buildings[this.homeIndex];
							} else {
								building = null;
							}
							this.timer++;
							// Only kind 8 applies its effect, at tick 40.
							if (this.timer == 40 && this.kind == 8) {
								GroupRecord curGroup = null;
								if (this.equipIndex != -1) {
									curGroup = game.groups[this.equipIndex];
								}
								this.applyEffect(this.currentAction, curGroup);
							}
							if (building != null) {
								// Here radius is the start hour and upkeep the end hour of the
								// turn window.
								if (building.radius < building.upkeep) {
									if (hour >= building.radius && hour < building.upkeep) {
										this.updateTurn();
									}
								} else if (hour >= building.radius && hour > building.upkeep) {
									this.updateTurn();
								}
							} else if (hour >= 22 && hour < 8) {
								this.updateTurn();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// errors during one behaviour tick are ignored
		}
	}

}
