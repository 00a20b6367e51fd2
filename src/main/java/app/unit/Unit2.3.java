package app.unit;

import game.Game;
import java.util.Vector;

import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import model.FacilityLayout;
import model.FacilityType;
import app.model.Festival;
import model.FestivalOdds;
import app.model.Gift;

public final class Unit2 extends Unit3 {
	private static Game game;
	// sign of the x/y step for each facing direction
	private static final int[][] dirOffsets = {
		{1, -1}, {1, 1}, {-1, 1}, {-1, -1}
	};
	public District owner;
	public int actionSlot;
	public MapTile currentCell;
	public float posX;
	public int counter;
	public float posY;
	public int stamina;
	public float speed;
	public int money;
	public Facility currentAction;
	public Facility target;
	public Unit2 partner;
	public boolean visible;
	public int timer;
	public int age;
	public int load;
	public int kind;
	public int mood;
	public int breedCount;
	public int agility;
	public int tileX;
	public int tileY;
	private int frame = 0;
	private float[][] pathPoints;
	public ObjectList animation;
	public ObjectList commandList;
	public ObjectList actionQueue;
	public int festivalDuration;
	public int actionId;
	public int childIndex;
	public int eventPoints;
	public int homeX;
	public int homeY;
	public int waitTime;
	public ObjectList buildQueue;
	private int tick;
	public int exp;
	public int facing;
	public Unit2 leader;
	public Unit3 follower;
	public Unit2[] companions;
	public int level;
	public int region;
	public int hp;
	public int[] cooldowns;
	public int jobId;
	public int flags2;
	public int friendship;
	public int skill;

	// Runs the command selected in agility against the tile the unit stands on
	// and the tile in front of it.
	private void executeCommand() {
		Unit2 sec = null;
		MapTile nextTile = game.neighborTile(this.tileX, this.tileY, this.actionSlot);
		int layer = Game.reverseDirection(this.actionSlot);
		try {
			// The command goes on only if its type appears in the base or top layer of the current
			// tile, or in the front or back of the tile ahead; otherwise it is abandoned.
			if (this.breedCount != game.map.tiles[this.tileY][this
					.tileX].baseType()
					&& this.breedCount != game.map.tiles[this.tileY][this
							.tileX].topType()
					&& nextTile != null
					&& this.breedCount != nextTile.frontType()
					&& nextTile != null
					&& this.breedCount != nextTile.backType())
				abandonCommand();
			else {
				MapTile baseTile = game.map.tiles[this.tileY][this.tileX];
				// A negative type index means no facility type, so the facing step below is
				// skipped.
				FacilityType facilityType = this.breedCount >= 0 ? game.facilityTypes[this.breedCount]
						: null;
				Facility facility;
				// Category 20 takes its facility from the tile ahead: the front slot when the
				// reversed direction is 0, the back slot when it is 3, else none.
				if (facilityType != null && facilityType.category == 20) {
					if (layer == 0 && nextTile.frontSlot != null)
						facility = nextTile.frontSlot.facility;
					else
						facility = layer == 3 && nextTile.backSlot != null ? nextTile.backSlot.facility
								: null;
				} else if (facilityType != null
						&& facilityType.hasFlag(Integer.MIN_VALUE)) {
					// Types with the top bit set use the side facility. The reference is read
					// before the tile releases it, so it is still usable below.
					facility = baseTile.sideFacility();
					baseTile.releaseSideFacility();
				} else {
					facility = baseTile.facility();
					baseTile.releaseFacility();
				}
				// Orientation and occupancy below refer to the facility's own tile, not the unit's
				// tile.
				if (facility != null)
					baseTile = game.map.tiles[facility.tileY][facility.tileX];
				if (facilityType != null) {
					FacilityLayout layout = game.facilityLayouts[facilityType.layoutIndex];
					// A layout direction is used only when the variant is a valid index. Otherwise
					// the type's fixed direction is used, else the tile orientation, taken mod 4
					// to stay in 0..3.
					if (layout.directions.length > 0
							&& facility.variant() < layout.directions.length
							&& facility.variant() != -1)
						face(layout.directions[facility.variant()]);
					else if (facilityType.direction != -1)
						face(facilityType.direction);
					else 
						face(baseTile.orientation() % 4);
				}
				if (this.agility == 6) {
					if (this.owner == null) {
						clearSequence();
						setAction(15);
					} else {
						clearSequence();
						setAction(15);
					}
				} else if (this.agility == 0) {
					this.actionId = -1;
					// Clears bit 29 before entering; actionId of -1 means no festival is attached.
					this.flags2 = BitUtils.andNot(this.flags2, 536870912);
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Facility found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						returnHome(true);
					} else {
						this.target = found;
						this.target.visitors.add(this);
						// Bit 16 marks the unit as inside a facility; computeSpeed reads it and
						// the queued clear at the end of the sequence removes it.
						this.flags2 = BitUtils.or(this.flags2, 65536);
						baseTile.occupy();
						face(this.actionSlot);
						setAction(3);
						beginSequence();
						pause(20, true);
						queueEnter(frontTile.x, frontTile.y, frontLayer);
						setPhase(0);
						// Steps 20 px in x and 10 px in y, signed by the facing; for slot 1 ({1,
						// 1}) this moves by (+20, +10).
						moveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0], (int) this.posY
								+ 10 * dirOffsets[this.actionSlot][1], 0);
						awaitArrival();
						// Turns back after arriving: slot 3 faces 1, any other slot faces 3.
						face(this.actionSlot == 3 ? 1 : 3);
						queueExit(frontTile.x, frontTile.y, frontLayer);
						pause(20, true);
						awaitIdle();
						dropLoad();
						queueClearFlag(65536);
						faceFront();
						setPhase(0);
						endSequence();
					}
				} else if (this.agility == 1) {
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Facility found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						wander(true);
					} else {
						this.target = found;
						this.target.visitors.add(this);
						if (this.animation.count > 0) {
							this.flags2 = BitUtils.or(this.flags2, 65536);
							baseTile.occupy();
							setAction(4);
							this.facing = this.actionSlot;
							beginSequence();
							pause(20, true);
							queueEnter(frontTile.x, frontTile.y, frontLayer);
							setAction(0);
							moveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0],
									(int) this.posY + 10 * dirOffsets[this.actionSlot][1], 0);
							awaitArrival();
							queueExit(frontTile.x, frontTile.y, frontLayer);
							awaitIdle();
							queueClearFlag(65536);
							queueClearFlag(8);
							endSequence();
						} else {
							this.flags2 = BitUtils.or(this.flags2, 65536);
							clearSequence();
							baseTile.occupy();
							setAction(4);
							this.facing = this.actionSlot;
							beginSequence();
							pause(20, true);
							queueEnter(frontTile.x, frontTile.y, frontLayer);
							setPhase(0);
							moveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0],
									(int) this.posY + 10 * dirOffsets[this.actionSlot][1], 0);
							awaitArrival();
							face(this.actionSlot == 1 ? 3 : 1);
							queueExit(frontTile.x, frontTile.y, frontLayer);
							pause(20, true);
							awaitIdle();
							awaitIdle();
							queueClearFlag(65536);
							queueClearFlag(8);
							consume();
							setPhase(15);
							if (this.actionId != -1) {
								Festival festival = game.festivals[this.actionId];
								if (festival.kind == 0) {
									if (!game.isMessageShown(134))
										game.showMessage(134, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 1) {
									if (!game.isMessageShown(135))
										game.showMessage(135, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 2) {
									if (!game.isMessageShown(136))
										game.showMessage(136, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 3) {
									if (!game.isMessageShown(137))
										game.showMessage(137, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 4 && !game.isMessageShown(133))
									game.showMessage(133, game.nameOf(this.owner) + "\t" + displayName(false), null);
								this.childIndex = -1;
								if (festival.kind == 1) {
									// Kind 1 selects the first existing child whose rank is -1 and
									// returns without refreshing the family.
									for (int i = 0; i < this.children.length; i++) {
										if (this.children[i] == null
												|| this.children[i].rank != -1)
											continue;
										this.childIndex = i;
										return;
									}
									return;
								}
								if (festival.kind == 2) {
									// Kind 2 starts at child 0 or 1 and tries at most two slots.
									// With two or more children the step alternates 0 and 1; with
									// one child it stays on 0.
									int cidx = Game.random(2);
									int j = 0;
									while (j < this.children.length && j < 2) {
										int incremt = this.children.length > 2 ? 2
												: this.children.length;
										int nextIdx = (cidx + 1 + incremt)
												% incremt;
										if (this.children[cidx] != null
												&& this.children[cidx].rank != -1) {
											this.childIndex = cidx;
											break;
										}
										j++;
										cidx = nextIdx;
									}
									refreshFamily();
									return;
								}
							}
						}
					}
				} else if (this.agility == 2) {
					if (this.target != null) {
						FacilityType targetType = this.target.type();
						if (this.target.isClosed()) {
							setPhase(0);
							if (checkState()) {
								// goHome runs only when checkState succeeds and the unit is not
								// already leaving.
								if (!isLeaving())
									goHome();
							}
						} else if (targetType != null
								&& targetType.category == 10) {
							this.currentAction = this.target;
							this.currentAction.visitors.add(this);
							setPhase(8);
						} else if (targetType != null
								&& targetType.category == 21) {
							this.currentAction = this.target;
							this.currentAction.visitors.add(this);
							setPhase(8);
						} else {
							this.target.visitors.add(this);
							setPhase(7);
						}
					}
				} else if (this.agility == 3) {
					int[] fpos = game.toTilePos((int) this.posX,
							(int) this.posY);
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Facility found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						returnHome(true);
					} else {
						this.target = found;
						this.target.visitors.add(this);
						FacilityType usedType = baseTile.occupy();
						this.flags2 = BitUtils.or(this.flags2, 65536);
						setAction(16);
						face(this.actionSlot);
						if (this.load == 0)
							emote(12);
						beginSequence();
						if (BitUtils.testBits(this.flags2, 8))
							waitFrames(10);
						else {
							waitFrames(20);
						}
						queueEnter(frontTile.x, frontTile.y, frontLayer);
						int direction = this.actionSlot;
						// Target is the tile one step from the unit's own tile in the slot
						// direction, drawn at the layer the unit stands on now.
						MapTile stepTile = game.map.tiles[fpos[1]
								+ Game.directionOffsets[direction][1]][fpos[0]
								+ Game.directionOffsets[direction][0]];
						int layerHere = game.layerAt((int) this.posX,
								(int) this.posY);
						int[] spos = game.toScreenPos(stepTile.x, stepTile.y, layerHere);
						moveTo(spos[0], spos[1], 0);
						awaitArrival();
						queueExit(frontTile.x, frontTile.y, frontLayer);
						awaitIdle();
						queueClearFlag(65536);
						// Only categories 3 and 4 finish by clearing bit 3 if set, or else
						// dropping the load.
						if (usedType != null
								&& (usedType.category == 4 || usedType.category == 3)) {
							if (BitUtils.testBits(this.flags2, 8))
								queueClearFlag(8);
							else 
								dropLoad();
						}
						setPhase(0);
						endSequence();
					}
				} else if (this.agility == 4) {
					setPhase(19);
				} else if (this.agility == 5) {
					// Bit 17 is not set in mode 3 or era 4; updateTurn clears it again.
					if (this.mode != 3 && this.era != 4)
						this.flags2 |= 131072;
					setPhase(9);
				} else if (this.agility == 7) {
					setPhase(20);
				} else if (this.agility == 8) {
					// The partner counts only on the same cell. Otherwise the link is cut on both
					// sides, so neither unit keeps a half pair.
					if (this.partner != null
							&& this.currentCell == this.partner.currentCell)
						sec = this.partner;
					else {
						if (this.partner != null)
							this.partner.partner = null;
						this.partner = null;
						sec = null;
					}
					if (sec != null) {
						if (sec.era != 3) {
							sec.clearSequence();
							sec.setPhase(0);
							sec.waitFrames(70);
							sec.awaitIdle();
							// Moves this unit onto the stand point of the shared cell while the
							// partner waits 70 frames.
							int numberX = Game.screenX(
									this.currentCell.x, this.currentCell.y)
									+ MapTile.standOffset[0];
							int numberY = Game.screenY(
									this.currentCell.x, this.currentCell.y)
									+ MapTile.standOffset[1];
							moveTo(numberX, numberY, 0);
							face(1);
						}
						setPhase(21);
						waitFrames(20);
						emote(26);
					} else {
						setAction(20);
					}
				} else if (this.agility == 9) {
					if (this.partner != null)
						sec = this.partner;
					else {
						if (this.partner != null)
							this.partner.partner = null;
						this.partner = null;
						sec = null;
					}
					if (sec != null && sec.kind == 23) {
						sec.setAction(22);
						sec.timer = 0;
						sec.waitFrames(30);
						sec.emote(Game.pickOne(Game.sharedEmotes));
						sec.waitFrames(70);
						sec.emote(Game.pickOne(Game.partnerEmotes));
						sec.waitFrames(20);
						setAction(22);
						this.timer = 0;
						emote(Game.pickOne(Game.sharedEmotes));
						waitFrames(60);
						emote(Game.pickOne(Game.ownEmotes));
						waitFrames(60);
					} else {
						clearSequence();
						setAction(0);
					}
				}
			}
		} catch (Exception e) {
			// Any exception above ends the command here; nothing done before it is undone.
			game.toTilePos((int) this.posX, (int) this.posY);
		}
	}

	private float computeSpeed() {
		float speedFactor = 2.23f;
		// 1.6725 is 0.75 of 2.23, used in mode 1 while bit 3 is set.
		if (this.mode == 1 && BitUtils.testBits(this.flags2, 8))
			speedFactor = 1.6725f;
		if (BitUtils.testBits(this.flags2, 8)
				|| BitUtils.testBits(this.flags2, 65536)) {
			// Speed stat bands of 100 add 10% each: a score of 250 gives 2.23 * 1.2 = 2.676. A
			// score of 500 or more, or neither flag set, gives 1.5 times.
			int fscore = speedStat(true);
			if (fscore < 100)
				return speedFactor;
			else if (fscore < 200)
				return speedFactor * 1.1f;
			else if (fscore < 300)
				return speedFactor * 1.2f;
			else if (fscore < 400)
				return speedFactor * 1.3f;
			else if (fscore < 500)
				return speedFactor * 1.4f;
		}
		return speedFactor * 1.5f;
	}

	// Picks a reachable tile of the owner that is not next to the unit; falls back to the last one tried.
	private MapTile pickRandomTile() {
		int[] arrayint = game.toTilePos((int) this.posX, (int) this.posY);
		MapTile t = null;
		// Ten tries; a tile next to the unit or out of reach is rejected. If every try fails, the
		// last tile tried is returned anyway. The owner must be non-null.
		for (int i = 0; i < 10; i++) {
			t = this.owner.randomTile();
			boolean gotit = true;
			for (int j = 0; j < Game.directionOffsets.length; j++) {
				if (t.x == arrayint[0] + Game.directionOffsets[j][0]
						&& t.y == arrayint[1] + Game.directionOffsets[j][1]) {
					gotit = false;
					break;
				}
			}
			if (gotit && canReach(t)) {
				return t;
			}
		}
		return t;
	}

	private MapTile pickTargetTile() {
		int[] arrayint = game.toTilePos((int) this.posX, (int) this.posY);
		Vector v = new Vector();
		for (int i = 0; i < this.owner.facilities.size(); i++) {
			Facility target = (Facility) this.owner.facilities.elementAt(i);
			FacilityType marketType = target.type();
			if (marketType != null && marketType.category == 10)
				v.addElement(target);
		}
		MapTile lastGoodTile = null;
		// A later facility overwrites an earlier match, so the last reachable category 10 facility
		// wins. Each gets up to three lookups.
		for (int i = 0; i < v.size(); i++) {
			Facility tar = (Facility) v.elementAt(i);
			for (int j = 0; j < 3; j++) {
				MapTile t = game.map.tiles[tar.tileY][tar.tileX];
				t = District.tileInGroup(t.groupId);
				if (canReach(t)) {
					lastGoodTile = t;
					break;
				}
			}
		}
		if (lastGoodTile == null) {
			// Fallback as in pickRandomTile: the last tile tried is returned even if rejected.
			for (int i = 0; i < 10; i++) {
				MapTile t = this.owner.randomTile();
				lastGoodTile = t;
				boolean gotit = true;
				for (int j = 0; j < Game.directionOffsets.length; j++) {
					if (t.x == arrayint[0] + Game.directionOffsets[j][0]
							&& t.y == arrayint[1] + Game.directionOffsets[j][1]) {
						gotit = false;
						break;
					}
				}
				if (gotit && canReach(t)) {
					return t;
				}
			}
		}
		return lastGoodTile;
	}

	private void fillRandomQueue() {
		this.actionQueue = new ObjectList();
		Vector v = new Vector();
		for (int i = 0; i < this.owner.squads.size(); i++) {
			v.addElement(this.owner.squads.elementAt(i));
		}
		// Keeps only squads whose first tile has flag 256. Each squad needs at least one tile, or
		// firstElement throws.
		for (int i = v.size() - 1; i >= 0; i--) {
			Squad squad = (Squad) v.elementAt(i);
			MapTile tile = (MapTile) squad.tiles.firstElement();
			if (!tile.hasFlag(256)) {
				v.removeElementAt(i);
			}
		}
		// Queues three consecutive squad indices with wraparound: 4 squads from 3 give 3, 0, 1.
		// Fewer than three repeat, and none leaves a modulo by zero that throws.
		int nbr = Game.random(v.size());
		for (int i = 0; i < 3; i++) {
			this.actionQueue.add(new Integer(nbr));
			nbr++;
			nbr = (nbr + v.size()) % v.size();
		}
	}

	private void updateTurn() {
		// The current job is released before flags and counter are reset, so the facility does not
		// keep this unit as a visitor.
		stopUsing(this.currentAction);
		releaseJob();
		this.flags2 = BitUtils.andNot(this.flags2, 131072);
		this.flags2 = BitUtils.andNot(this.flags2, 64);
		resetCounter(100);
		boolean executedDebug = false;
		// While the tracker follows this unit, bit 26 toggles each turn. One turn sets tracker
		// state 7; the next skips the festival roll and queues command 1.
		if (game.tracker != null && game.tracker.target == this) {
			if (BitUtils.testBits(this.flags2, 67108864)) {
				game.tracker.setState(7);
				this.flags2 = BitUtils.andNot(this.flags2, 67108864);
			} else {
				this.flags2 = BitUtils.or(this.flags2, 67108864);
				executedDebug = true;
			}
		}
		// Festivals are rolled only from tier 3 on, outside mode 3, with no event running and at
		// least 100 event points.
		if (!executedDebug && this.tier >= 3 && this.mode != 3) {
			if (!game.isEventRunning() && this.eventPoints >= 100) {
				int enforcement;
				FestivalOdds odds = game.festivalOdds[this.cost];
				int who = Game.random(100);
				this.actionId = -1;
				int enforceLevel = odds.firstChance;
				if (this.leader == null && this.tier == 4) {
					if (who <= enforceLevel) {
						boolean noRefugee = false;
						for (int i = 0; i < this.children.length; i++) {
							if (this.children[i] == null
									|| this.children[i].rank == 300)
								continue;
							noRefugee = true;
							break;
						}
						if (noRefugee) {
							int activeChildren = 0;
							for (int i = 0; i < this.children.length
									&& i < 2; i++) {
								if (this.children[i] == null
										|| this.children[i].rank == -1)
									continue;
								activeChildren++;
							}
							int roll = Game.random(100);
							Festival festi = null;
							if (activeChildren == 0
									|| (roll < odds.firstChance && activeChildren < 2)) {
								festi = game.pickFestival(1, this.region);
							} else {
								festi = game.pickFestival(2, this.region);
							}
							if (festi != null) {
								this.actionId = festi.index;
								this.festivalDuration = game.festivals[this.actionId].duration;
								executedDebug = true;
							}
							enforcement = -1;
						} else {
							refreshFamily();
							// After refreshing, the roll is redone over the remaining range and
							// the cumulative threshold restarts at 0.
							who = 100 - enforceLevel == 0 ? 0 : Game.random(100 - enforceLevel);
							enforcement = -1;
							enforceLevel = 0;
						}
					} else {
						// Here who stays above firstChance, and the later thresholds add onto it.
						enforcement = -1;
					}
				} else {
					if (100 - enforceLevel == 0) {
						who = 0;
					} else {
						who = Game.random(100 - enforceLevel);
					}
					if (this.leader != null && this.tier == 4) {
						// A tier-4 unit with a leader ignores the roll: 0 forces kind 3, 1 forces
						// the last pick, and 2 picks neither.
						enforcement = Game.random(3);
					} else {
						enforcement = -1;
					}
					enforceLevel = 0;
				}
				// Thresholds are cumulative. With second 30 and third 25 after a restart, who
				// 0..30 picks kind 3 and 31..55 the last kind; the bounds are inclusive.
				enforceLevel = enforceLevel + odds.secondChance;
				if (!executedDebug
						&& (enforcement == 0 || (enforcement == -1 && who <= enforceLevel))) {
					Festival festi = game.pickFestival(3, this.region);
					if (festi != null) {
						this.actionId = festi.index;
						this.festivalDuration = game.festivals[this.actionId].duration;
						executedDebug = true;
					}
				}
				enforceLevel = enforceLevel + odds.thirdChance;
				if (!executedDebug
						&& (enforcement == 1 || (enforcement == -1 && who <= enforceLevel))) {
					Festival festi = game.pickFestival(
							this.tier == 3 ? 4 : 0, this.region);
					if (festi != null) {
						this.actionId = festi.index;
						this.festivalDuration = game.festivals[this.actionId].duration;
						executedDebug = true;
					}
				}
				// Points reset only when nothing was picked; a chosen festival keeps them.
				if (!executedDebug)
					this.eventPoints = 0;
			}
		}
		if (executedDebug)
			this.commandList.add(game.commands[1]);
		setAction(0);
		checkState();
		if (this.tier == 5) {
			int g = this.owner.baseValue();
			int b = Game.random(4);
			if (b == 0)
				g += powerStat(true);
			else if (b == 1)
				g += speedStat(true);
			else if (b == 2)
				g += guardStat(true);
			else if (b == 3)
				g += skillStat(true);
			// Integer division: a base of 57 plus a stat of 40 gives 9 experience.
			addExperience(g / 10);
		}
	}

	private void releaseJob() {
		if (this.currentAction != null) {
			// The facility is left before its busy state and progress are reset.
			leaveFacility(this.currentAction);
			this.currentAction.busy = false;
			this.currentAction.progress = 0;
			this.currentAction.visitors.remove(this);
		}
		this.currentAction = null;
	}


	private void registerPending() {
		// The unit is not added twice.
		if (this.owner.waitingList.contains(this)) {
			return;
		}
		this.owner.waitingList.addElement(this);
		if (this.owner == null || this.owner.members.size() <= 0
				|| this.mode == 3) {
			return;
		}

		Unit2 nextPeol = null;
		Unit2 candidate = null;
		int i = 0;
		// The scan stops at the first other non-waiting member outside mode 3, and then no one
		// else is added. Only when all such members are in mode 3 is the last of them queued too.
		while (true) {
			if (i >= this.owner.members.size()) {
				nextPeol = candidate;
				break;
			}
			Unit2 unit = (Unit2) this.owner.members.elementAt(i);
			if (unit != this && !this.owner.waitingList.contains(unit)) {
				if (unit.mode != 3) {
					break;
				}
				candidate = unit;
			}
			i++;
		}
		if (nextPeol != null) {
			this.owner.waitingList.addElement(nextPeol);
		}
	}

	private void pruneBuildQueue() {
		int count = 0;
		if (this.children != null) {
			for (int i = 0; i < this.children.length; i++) {
				if (this.children[i] == null
						|| this.children[i].rank == -1) {
					continue;
				}
				count++;
			}
		}
		// With no active children, only the newest command of order kind 0 is removed.
		if (count == 0 && this.buildQueue != null
				&& this.buildQueue.count > 0) {
			for (int i = this.buildQueue.count - 1; i >= 0; i--) {
				Player command = (Player) this.buildQueue.items[i];
				if (command.order.kind == 0) {
					this.buildQueue.removeAt(i);
					return;
				}
			}
		}
	}

	private void addProgress(int index, int amount) {
		// Progress counts only in mode 0, for a non-negative index below the 1000 cap.
		if (this.mode != 0 || index < 0
				|| this.cooldowns[index] >= 1000)
			return;
		this.cooldowns[index] = this.cooldowns[index] + amount;
		if ((this.tier == 4 || this.tier == 3) && this.mode == 0) {
			Gift gift = game.gifts[index];
			// Every threshold already reached unlocks again on each call, not only the one just
			// crossed.
			for (int j = 0; j < gift.thresholds.length; j++) {
				if (this.cooldowns[index] >= gift.thresholds[j][0]) {
					unlock(gift.thresholds[j][1]);
				}
			}
		}
		// The cap is applied after the threshold check: 950 plus 100 checks against 1050, then
		// stores 1000.
		if (this.cooldowns[index] >= 1000) {
			this.cooldowns[index] = 1000;
		}
	}

	private void queueEnter(int x, int y, int layer) {
		// Command 26 carries the tile x, y and the facility layer.
		enqueue(new int[] {26, x, y, layer});
	}
}
