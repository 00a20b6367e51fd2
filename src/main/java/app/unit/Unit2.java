/*
 * Runs one unit on the map: its per-frame movement and drawing, its command queue, its daily
 * choice of where to go, its use of facilities, its growth through tiers, its family links, its
 * stat gains, and saving and loading it. planMove, pursueOrders, moveToTarget and act pick a
 * destination and call startMove, which builds a route and fills animQueue with int-array commands
 * through sendCommand. Each frame, update calls runCommands to execute those commands, moves the
 * unit by speedX/speed2 and lets updateTimers apply the pending change that applyEffect and others
 * set. When step 11 brings the unit to its place, executeCommand queues the facility sequence.
 * save writes list indices and uids, load parks them in the saved indices and pendingLinks, and
 * restoreLinks must run afterwards to turn them back into references; the static game and the
 * scratch vectors are shared by all units.
 */
package app.unit;

import app.core.Game;
import app.model.Building;
import app.model.Festival;
import app.model.Gift;
import app.model.GroupRecord;
import app.model.Item;
import app.model.ItemRecord;
import app.model.NpcRecord;
import app.model.QuestRecord;
import app.model.UnitRecord;
import app.model.Weapon;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import model.FestivalOdds;
import ralrarex.android.graphics.math.MathUtil;
import ralrarex.android.graphics.math.Vector3;
import ralrarex.android.graphics.metrics.ScreenMetrics;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Cell;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;

/**
 * 游戏对象类，实现游戏内单位对象的各种行为
 */
public final class Unit2 extends Unit3 {

	/**
	 * Shared by every unit and reassigned from Game.getInstance in both constructors; the static
	 * computeTargetPoint and duplicate read it, so at least one unit must have been constructed
	 * before they are used.
	 */
	private static Game game;

	/**
	 * Screen-scaled 500 divided by 2.23, the same base walking factor computeSpeed starts from.
	 */
	public static final float PIXEL_SCALE = ScreenMetrics.scale(500.0F) / 2.23F;
	
	/**
	 * Screen step signs per direction 0 to 3; executeCommand scales them by 20 in x and 10 in y,
	 * so direction 1 moves the unit by (+20, +10), half as far vertically as across, matching the
	 * diagonal tile grid.
	 */
	private static final int[][] dirOffsets = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

	/**
	 * Static scratch list of path nodes used only inside step 2 of runCommands; it is emptied
	 * before and after each use, so one unit's plan never carries over into another unit's.
	 */
	private static Vector freeSprites = new Vector();
	/**
	 * Static scratch list of screen points built from freeSprites in step 2, then thinned and
	 * turned into move commands; emptied at both ends of that step.
	 */
	private static Vector freeBlocks = new Vector();

  /**
   * District the unit belongs to or visits; its bounds limit path searches, and its
   * frontierTargets, items, units and groups supply destinations. May be null, which several
   * methods check before use.
   */
  public District owner;
  /**
   * Tile of the route step being walked; startMove and planMove set it from the popped route entry
   * and null it when the route is dropped.
   */
  public MapTile cell;
  /**
   * Destination picked by pursueOrders; planMove takes it first and nulls it, and chooseTarget
   * treats a tile held here by any district member as already taken.
   */
  public MapTile nextCell;
  /**
   * Side of the current route step (route entry [1]); executeCommand reads the facility on the
   * neighbouring tile in this direction and the unit faces it.
   */
  public int actionSlot;
  /**
   * Type id of the thing planMove chose to walk to, or -1 when the walk has no such target.
   */
  public int level;
  /**
   * Tile the unit uses or heads for; isTileFree compares it, or the head of another member's
   * route, across district members so two units do not pick the same tile.
   */
  public MapTile currentCell;
  /**
   * Continuous screen x; update adds speedX each frame, and the tile under the unit is found from
   * it through game.toTile or tileAt.
   */
  public float posX;
  /**
   * Raised by pending type-6 changes in updateTimers, one fifth of the remaining amount per frame.
   */
  public int attackRange;
  /**
   * Continuous screen y; update adds speed2 each frame.
   */
  public float posY;
  /**
   * List positions written by save() from indexOf on game.map.placedItems, game.unitList and
   * game.owners. They stay valid only if those lists load in the same order.
   */
  private int savedActionIndex;
  private int savedTargetIndex;
  private int savedAssistantIndex;
  /**
   * Read back from a single byte, where -1 stands for no owner.
   */
  private int savedOwnerIndex;
  // Links read by load(), as {kind, uid} pairs, resolved once all units exist
  private ObjectList pendingLinks;
  public int layer;
  /**
   * Velocity for the current frame; moveToward sets it during step 0 and update zeroes it right
   * after adding it to posX.
   */
  public float speedX;
  /**
   * Y part of that velocity; zeroed each frame too, so a unit stops unless step 0 sets it again on
   * the next frame.
   */
  public float speed2;
  /**
   * Frame counter of the current activity; update advances it for animated kinds, handleEvent
   * resets it to 0, and updateSprite uses it as the sprite frame.
   */
  public int group;
  /**
   * Facility in use. Whoever sets it adds the unit to the facility's linked list; releaseJob,
   * clearTargets and step 22 take the unit out again, which keeps the facility's visitor list in
   * step with this field.
   */
  public Unit currentAction;
  /**
   * Facility or item the unit walks to or acts on; it also lists the unit in its linked list,
   * which step 33, clearTargets and the end of each activity in updateBehavior undo.
   */
  public Unit target;
  /**
   * Unit paired with this one for a meeting or a hand-over at a spot; set on both units and
   * cleared on both.
   */
  public Unit2 partner;
  /**
   * Ticks spent in the current activity; handleEvent resets it for kinds 4, 7, 8, 9 and 19, and
   * updateBehavior ends an activity once it passes that activity's limit.
   */
  public int timer;
  /**
   * Kind of pending change that updateTimers applies: 0 to 3 raise base stats, 4 pays money, 5
   * adds to attackState, 6 adds to attackRange, and 7 to 11 only show for a while.
   */
  public int actionType;
  /**
   * Amount still to apply for actionType; stat and range types drain it a fifth at a time.
   */
  public int actionAmount;
  /**
   * Frame count of the pending change: 0 means none, 1 starts one, and updateTimers counts it up
   * until the change finishes and resets it to 0.
   */
  public int actionPending;
  /**
   * Activity state, changed through handleEvent; updateBehavior picks its branch from it and
   * updateSprite's sprite branches test it.
   */
  public int kind;
  /**
   * Tile row of the step-11 destination, -1 after clearTargets.
   */
  public int tileY;
  public int moveX;
  public int moveY;
  /**
   * Tile column of the step-11 destination, -1 after clearTargets; updateSprite skips its building
   * check while it is -1.
   */
  public int tileX;
  public int defense;
  public int health;
  // Ring buffer of recent positions, used to smooth the drawn position
  private int historyIndex = 0;
  private int historyCount = 0;
  private float[][] positionHistory;
  /**
   * Route still to walk, as entries {MapTile, Integer side, Integer move type}, next step first;
   * startMove fills it, planMove pops its head, and save writes it tile by tile.
   */
  public ObjectList animation;
  /**
   * Index into groupRecords of the action being played, -1 when none; chosen in updateBehavior and
   * pursueOrders and saved as a byte.
   */
  public int equipIndex;
  /**
   * Stack of ItemRecord orders; pursueOrders takes from the end and pushes an order back once it
   * finds a place to carry it out.
   */
  public ObjectList attackTarget;
  /**
   * Total of the pending type-5 amounts that updateTimers applied.
   */
  public int attackState;
  /**
   * Rolls a mode-1 visitor has made at kind 20; at three the visit ends, and planMove stops
   * planning for it.
   */
  public int attemptCount;
  /**
   * Extra ids, saved and loaded only for mode 1; null goes out as a count of -1.
   */
  public ObjectList extraIds;
  public int conditionLevel;
  public int actionId;
  public int extraFlags;
  public int conditionType;
  /**
   * Marriage date, copied from game.variables.values[0] and [1] in marry.
   */
  public int familyDate0;
  public int familyDate1;
  /**
   * Date the unit joined its district, stamped by attachTo; getAge counts years from joinDate0.
   */
  public int joinDate0;
  public int joinDate1;
  /**
   * Creature entries attached to the unit; attachListener appends, while advanceTurnPhase, marry
   * and pruneBuildQueue remove entries by their records.
   */
  public ObjectList actionQueue;
	private int[] lastPosition;
	private int cooldown2;
	/**
	 * Effect shown over the unit (equipIndex + 300 in updateBehavior), -1 when none; a pending
	 * change in updateTimers waits until it is cleared.
	 */
	public int targetIndex;
	/**
	 * Insert position for sendCommand. It is -1 outside runCommands, so commands are appended;
	 * while a step runs it starts at 1, right behind the running head, and grows with each
	 * command, so commands queued by a step keep their call order. resetAnimation drops it to 0
	 * because the head is gone too.
	 */
	private int batchIndex;
	/**
	 * Direction 0 to 3; updateSprite adds it to the base sprite index, and update recomputes it
	 * from the frame's velocity.
	 */
	public int facing;
  /**
   * Command queue of int arrays. Element 0 is the running command; [0] is its step code for
   * runCommands and the rest are its arguments.
   */
  public ObjectList animQueue;
  /**
   * Spouse; marry sets it on both units, and breed takes this unit and its leader as the two
   * parents.
   */
  public Unit2 leader;
  /**
   * The category-0 parent of a bred unit, as breed assigns it.
   */
  public Unit3 dam;
  /**
   * The other parent of a bred unit.
   */
  public Unit3 follower;
  /**
   * Units bred by this couple; breed builds one new array and hands it to both spouses, so the two
   * always list the same children.
   */
  public Unit2[] children2;
  /**
   * Index into game.buildings of the unit's job, -1 when none; getShop, setStance and
   * isActiveAtHour read it.
   */
  public int homeIndex;
  /**
   * Skill (gift) index the unit trains, -1 when none; addProgress raises that entry of cooldowns,
   * and applyBuilding sets it from the first trait unlocked.
   */
  public int homeIndex2;
  public int statValue;
  /**
   * Progress per skill record: -1 locked, otherwise 0 to 1000 (breed caps a child's at 900);
   * countTraits counts the unlocked entries.
   */
  public int[] cooldowns;
  /**
   * Result index from game.findAttackResult, -1 until set; onRetire indexes extraSlots and act
   * indexes weapons with it.
   */
  public int attackResult;
  /**
   * Bit flags read across the class, among them 8 (set by dropLoad and breed), 512 (cleared by
   * step 21), 65536 (a facility sequence is running) and 262144 (moving out).
   */
  public int flags2;
  /**
   * One value per cost record, saved and loaded one byte each.
   */
  public int[] costs;
  public int kills;
  /** The key money the landlord received when the unit last moved in. */
  public int keyMoney;
	/**
	 * Starts at 50; pursueOrders sends the unit wandering when it is 10 or less, and the kind-19
	 * rest only ends while it is 50 or more.
	 */
	public int spawnDelay;
	/**
	 * Draw records; updateSprite fills frameData[0] each frame and getFootprint reads its sprite
	 * and position from there.
	 */
	public int[][] frameData;
    /**
     * Side the step-11 place lies on, a copy of actionSlot, used to find the slot on the
     * neighbouring tile.
     */
    public int side;
    /**
     * Current animation frame, set by steps 6 and 7.
     */
    public int frame;
    /**
     * Emote timing set by step 8: the time restarts at 0 and the duration comes from the command
     * (20 when queueAnimation sends it).
     */
    public int emoteTime;
    public int emoteDuration;
    /**
     * Unit type of the facility whose line step 11 handles; units with the same tile, facility and
     * place count as standing in the same line.
     */
    public int facilityId;
    /**
     * Direction the unit faces at its place; step 11 flips it by two for modes 0, 1 and 3 and uses
     * it to lay out the line.
     */
    public int direction;
    /**
     * Place in the line at a facility: below the slot count the unit stands at the facility, at
     * the slot count it waits first in line, above it further back; -1 until step 11 gives it a
     * place.
     */
    public int queueIndex;
    private int animationId;
    public int emoteId;
    public boolean visible;
    public int mood;
    public int score;
    public int skill;
	public int load;
	/**
	 * Type the target facility must still have; executeCommand drops the command when neither this
	 * tile nor the one in front holds it.
	 */
	public int breedCount;
	/**
	 * Move type executeCommand switches on; startMove copies the move's type into it.
	 */
	public int agility;
	/**
	 * Commands handed to the unit; updateTurn adds game.commands[1] once an outing is chosen.
	 */
	public ObjectList commandList;
	/**
	 * Length of the chosen outing, copied from game.festivals.
	 */
	public int festivalDuration;
	/**
	 * Candidate slot chosen for an outing, -1 when none; act raises that candidate's rank.
	 */
	public int childIndex;
	/**
	 * Points toward an outing; updateTurn rolls for one at 100 and clears them on a miss, and
	 * consume clears them after an outing.
	 */
	public int eventPoints;
	public int region;
    /**
     * At tier 2, the values 8 and 9 make the unit give up its job.
     */
    public int quality;
    /**
     * Frames the current effect has shown; the effect ends when this reaches dirTimer.
     */
    public int effectTimer;
    public int dirTimer;
    /**
     * Facility type kept by startMove for its checkArrival test.
     */
    public int unitIndex;
    public int arrival;
    /**
     * Outing whose type chooses the emote moveToNearestSlot plays on the way, -1 when none.
     */
    public int festivalIndex;
    /**
     * Set to 28 when a resident starts moving out.
     */
    public int state;
    public int workIndex;
    /**
     * Mood, kept within 0..50 by addMorale2 and reduceMorale; resting raises it and stepping into
     * some tiles lowers it.
     */
    public int morale;
    /**
     * 1 after updateSprite filled the draw record, 0 when it found no tile under the unit.
     */
    public int buildCount;
    /**
     * Screen anchor taken from the first body cel of the current sprite, relative to the draw
     * offset; updateBehavior hands charId and attrValue to logTransaction.
     */
    public int charId;
    public int attrValue;
    /**
     * Height drawn above the unit, eased toward the tile's height by 3 per frame in update.
     */
    public int level2;
    public int jobIndex;
    private int spriteOverride;
	/**
	 * Candidate slot last raised by a kind-22 or kind-24 meeting.
	 */
	public int agStat;
    public int frameIndex;
    public int actionFrameOffset;
    /**
     * Indices into owner.groups that a mode-1 visitor visits in turn, filled once by
     * fillRandomQueue.
     */
    public ObjectList randomQueue;
	public int actionRank;
	/**
	 * Rank and type id of the building act placed the unit beside.
	 */
	public int actionUid;
	public int phase;
	public int actionTimer;
	public int moveProgress;
	/**
	 * Gauge kept within 0..100 that applyBuilding fills; reaching 100 can unlock a trait.
	 */
	public int inspiration;
	public int trainingPoints;
	public int skillPoints;
	public int bonusPoints;
	public int rewardPoints;

	/**
	 * Empty unit for load to fill. It leaves animQueue, cooldowns, costs and the family arrays
	 * unset, so load sizes cooldowns and costs from the stream, Game.load supplies animQueue, and
	 * restoreLinks builds the family arrays.
	 */
	public Unit2() {
		positionHistory = new float[2][2];
		frameData = new int[3][10];
		animation = new ObjectList();
		equipIndex = -1;
		attackTarget = new ObjectList();
		attackState = 0;
		attemptCount = 0;
		extraIds = null;
		conditionLevel = -1;
		actionId = -1;
		extraFlags = -1;
		conditionType = -1;
		familyDate0 = -1;
		familyDate1 = -1;
		joinDate0 = 0;
		joinDate1 = 0;
		actionQueue = new ObjectList();
		lastPosition = new int[2];
		game = Game.getInstance();
		cooldown2 = -1;
		targetIndex = -1;
		batchIndex = -1;
	}

	/**
	 * Builds a new unit from its character record and age record: it starts in kind 15 with no
	 * targets, every skill locked, funds from its age record and, for a mode-0 unit at tier 4,
	 * fresh partner candidates.
	 */
	public Unit2(int type, int slotIndex) {
		super(type, slotIndex);

		positionHistory = new float[2][2];
		frameData = new int[3][10];
		animation = new ObjectList();
		equipIndex = -1;
		attackTarget = new ObjectList();
		attackState = 0;
		attemptCount = 0;
		extraIds = null;
		conditionLevel = -1;
		actionId = -1;
		extraFlags = -1;
		conditionType = -1;
		familyDate0 = -1;
		familyDate1 = -1;
		joinDate0 = 0;
		joinDate1 = 0;
		actionQueue = new ObjectList();
		lastPosition = new int[2];
		game = Game.getInstance();

		// The character record's age selects homeIndex and the age record below.
		NpcRecord npcInfo = game.npcRecords[this.dataIndex];
		targetIndex = -1;
		cooldown2 = -1;
		facing = 2;
		animQueue = new ObjectList();
		batchIndex = -1;
	
		// clearTargets sets the tile and frame fields to -1, and handleEvent(15) starts the unit
		// in kind 15; actionId is still -1 here, so handleEvent skips its job-experience part.
		this.clearTargets();
		this.handleEvent(15);
		
		this.leader = null;
		this.children = new Unit2[0];
		this.dam = null;
		this.follower = null;
		this.children2 = new Unit2[0];
		this.homeIndex = npcInfo.age;
		this.maxOwnedUnique = game.ageRecords[this.homeIndex].getMaxOwnedUnique();
		// score is the money rent is paid from, as the map's rent pass reads it: maxOwnedUnique
		this.score = this.maxOwnedUnique;
		this.homeIndex2 = -1;
		this.statValue = -1;
		// One entry per skill record, all -1 (locked) to start.
		cooldowns = new int[game.skillRecords.length];
		
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = -1;
		}
		this.homeIndex2 = -1;
		attackResult = -1;
		// Units of tier 3 or more outside mode 3 get their attack result now from the four base
		// stats, and flag bit 24 is set.
		if (mode != 3 && tier >= 3) {
			attackResult = game.findAttackResult(baseAttack, baseRange, baseDefense, baseSpeed).x;
			flags2 = BitUtils.or(flags2, 16777216);
		}
		costs = new int[game.costRecords.length];
		
		this.kills = game.findKillRecord(this).x;
		
		// A mode-0 unit created at tier 4 needs partner candidates at once, as advanceTurnPhase
		// would give when reaching that tier.
		if (mode == 0 && tier == 4) {
			this.initPartners();
		}
		// 50 is the level the kind-19 rest needs before it can end.
		spawnDelay = 50;
	}

    // Runs the queued commands until one of them has to wait for later frames.
    private void runCommands() {
        // Each pass runs the head command. A step that finishes removes itself and continues to
        // the next one; a step that must wait (moving, pausing, lining up) keeps its command at
        // the head and falls to the return at the bottom, ending the frame. Steps 4 and 5 remove
        // themselves but also end the frame.
        while (animQueue.size > 0) {
            // Commands queued while this step runs go in at index 1, right behind it, so once the
            // head is removed they run next, in the order they were queued.
            batchIndex = 1;
            int[] cur;
            if (animQueue.size == 0)
                cur = null;
            else
                cur = (int[])animQueue.elements[0];
            int step = cur[0];
            try {
                // Step 2 {2, x, y, speed, 0, col, row}, sent by sendCommandAt: finds a tile path
                // to (col, row), turns it into screen corner points ending at (x, y) and replaces
                // itself with step-0 and step-1 moves.
                if (step == 2) {
                    int targetX = cur[1];
                    int targetY = cur[2];
                    int moveMode = cur[3];
                    int rotType = cur[5];
                    int rotParam = cur[6];
                    GameBoard board = game.board;
                    // The start tile is clamped onto the board, so a unit standing just outside it
                    // still gets a valid search start.
                    int[] sourcePos = game.toTile((int)this.posX,(int)this.posY);
                    int sourceX = Game.clamp(sourcePos[0], 0, board.getWidth() - 1);
                    int sourceY = Game.clamp(sourcePos[1], 0, board.getHeight() - 1);
                    // Flag bit 8 of the unit is handed to the board before the search, as
                    // startMove also does.
                    game.board.highlight = BitUtils.testBits(flags2, 8);
                    MapTile targetTile = game.board.tiles[rotParam][rotType];
                    int minX, minY, maxX, maxY;
                    // Inside the unit's own district the search box is the district's bounds;
                    // elsewhere it is the rectangle around start and target, grown by 16 tiles
                    // each way and clipped to the board. Start (3,5) and target (10,2) on a
                    // 64-tile board give x 0..26 and y 0..21.
                    if (targetTile.overlay != null && targetTile.overlay == this.owner)
                    {
                        minX = this.owner.minX;
                        minY = this.owner.minY;
                        maxX = this.owner.maxX;
                        maxY = this.owner.maxY;
                    }
                    else
                    {
                        if (sourceX < rotType)
                        {
                            minX = sourceX;
                            maxX = rotType;
                        }
                        else
                        {
                            minX = rotType;
                            maxX = sourceX;
                        }
                        if (sourceY < rotParam)
                        {
                            minY = sourceY;
                            maxY = rotParam;
                        }
                        else
                        {
                            minY = rotParam;
                            maxY = sourceY;
                        }
                        minX -= 16;
                        minY -= 16;
                        maxX += 16;
                        maxY += 16;
                        if (minX < 0)
                            minX = 0;
                        if (minY < 0)
                            minY = 0;
                        if (maxX >= game.board.getWidth())
                            maxX = game.board.getWidth() - 1;
                        if (maxY >= game.board.getHeight())
                            maxY = game.board.getHeight() - 1;
                    }
                    // Each node is an int[]: [0] the cost, Integer.MAX_VALUE when unreached, [2]
                    // and [3] its column and row, [4] and [5] the previous column and row, [5]
                    // being -1 at the start.
                    int paths[][][] = game.board.findPathWithDirection(sourceX, sourceY,
                            rotType, rotParam,
                            minX, minY, maxX, maxY,
                            0);
                    int[] data = paths[rotParam][rotType];
                    boolean partialPATH = data[0] == Integer.MAX_VALUE;
                    // When the target was not reached, the path leads to the nearest reachable
                    // node instead, and the unreached target node is appended after it so the last
                    // leg still points at the target.
                    if (partialPATH)
                    {
                        data = Game.nearestReachable(paths, rotType, rotParam);
                    }
                    freeSprites.removeAllElements();
                    // Follows the back links, inserting each node at the front, so freeSprites
                    // ends up ordered from start to target; it stops at the start node or at the
                    // start tile.
                    while (data != null)
                    {
                        freeSprites.insertElementAt(data, 0);
                        if (data[5] == -1 ||
                                (data[3] == sourceY && data[2] == sourceX))
                            break;
                        data = paths[data[5]][data[4]];
                    }
                    if (partialPATH)
                    {
                        freeSprites.addElement(paths[rotParam][rotType]);
                    }
                    freeBlocks.removeAllElements();
                    game.cornerAt((int)this.posX,(int)this.posY);
                    // terrain is the corner, 0 to 3, of the tile the unit stands at; the walk
                    // below keeps it as the corner reached after each tile.
                    int terrain = game.cornerAt((int)this.posX,(int)this.posY);
                    int[] node = null;
                    int[] bPos = new int[2];
                    // Points are copied into new arrays, since the midpoint pass below rewrites
                    // entries in place.
                    System.arraycopy(game.cornerPoint(sourceX, sourceY, terrain), 0, bPos, 0, 2);
                    freeBlocks.addElement(bPos);
                    // turn the tile path into corner points to walk through
                    for (int b = 0; b < freeSprites.size()-1; b++)
                    {
                        // node carries over from the previous pass, so it is the element at b on
                        // every pass after the first.
                        if (node == null)
                            node = (int[])freeSprites.elementAt(b);
                        MapTile tile1 = game.board.tiles[node[3]][node[2]];
                        MapTile tile2;
                        if (b+1 < freeSprites.size())
                        {
                            node = (int[])freeSprites.elementAt(b+1);
                            tile2 = game.board.tiles[node[3]][node[2]];
                        }
                        else
                        {
                            node = null;
                            tile2 = null;
                        }
                        if (tile2 != null && b+1 < freeSprites.size())
                        {
                            // dir is the step from tile1 to tile2: 1 for column +1, 3 for column
                            // -1, 2 for row +1, 0 for row -1.
                            int dir = 0;
                            if (tile1.col+1 == tile2.col)
                                dir = 1;
                            else if (tile1.col-1 == tile2.col)
                                dir = 3;
                            else if (tile1.row+1 == tile2.row)
                                dir = 2;
                            else if (tile1.row-1 == tile2.row)
                                dir = 0;

                            // col is tile2's center value; types of category 3, 4, 12 and 13 count
                            // as no obstacle, so those tiles take the open-ground branch.
                            int col = tile2.getCenterValue();
                            app.model.Unit terrain0 = tile2.getType();
                            if (terrain0 != null)
                            {
                                if (terrain0.category == 3 || terrain0.category == 4)
                                    terrain0 = null;
                                else if (terrain0.category == 12 || terrain0.category == 13)
                                    terrain0 = null;
                            }
                            if (terrain0 != null)
                            {
                                // A type two or more tiles high whose center slot lies on another
                                // row is handled as center value 0.
                                if (terrain0.getHeight() >= 2 && tile2.centerSlot.index != -1)
                                {
                                    if (tile2.row != tile2.centerSlot.turn)
                                    {
                                        col = 0;
                                    }
                                }

                                // Around an obstacle on tile2 the walk may first add one or two
                                // corners of tile1, going round the blocked side, then sets
                                // terrain to the corner of tile2 it enters at. Moving along column
                                // +1 toward center value 0 from corner 0, it adds corners 1 and 2
                                // of tile1 and then tile2's corner 3.
                                if (dir == 1)
                                {
                                    if (col == 0)
                                    {
                                        if (terrain == 0)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                            terrain = 1;
                                        }
                                        if (terrain == 1 || terrain == 3)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                        }
                                        terrain = 3;
                                    }
                                    else
                                    {
                                        if (terrain == 3)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 0);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                            terrain = 0;
                                        }
                                        if (terrain == 0 || terrain == 2)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                        }
                                        terrain = 0;
                                    }
                                }
                                else if (dir != 3)
                                {
                                    if (dir == 2)
                                    {
                                        if (col == 0)
                                        {
                                            if (terrain == 0)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            else if (terrain == 3)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            terrain = 1;
                                        }
                                        else
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    else if (dir == 0)
                                    {
                                        if (col == 2)
                                        {
                                            if (terrain == 0)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            else if (terrain == 3)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            terrain = 2;
                                        }
                                        else
                                        {
                                            terrain = 2;
                                        }
                                    }
                                }
                                else if (col == 0)
                                {
                                    if (terrain == 1)
                                        terrain = 2;
                                    else if (terrain == 0)
                                        terrain = 3;
                                    else if (terrain == 2)
                                        terrain = 2;
                                    else
                                        terrain = 2;
                                }
                                else if (terrain != 2 && terrain == 3)
                                {
                                    terrain = 0;
                                }
                                else
                                {
                                    terrain = 1;
                                }
                            }
                            else
                            {
                                // Open ground: a sideways step only moves terrain to the matching
                                // corner; a row step adds a corner of tile1 when tile1 holds an
                                // obstacle on the near side, and the first step along row +1
                                // always adds corner 2 of tile1.
                                app.model.Unit tileCenterType1 = tile1.getType();
                                if (tileCenterType1 != null)
                                {
                                    if (tileCenterType1.category == 3 || tileCenterType1.category == 4)
                                        tileCenterType1 = null;
                                    else if (tileCenterType1.category == 12 || tileCenterType1.category == 13)
                                        tileCenterType1 = null;
                                }

                                if (dir == 1)
                                {
                                    if (tileCenterType1 == null)
                                    {
                                        if (terrain == 3)
                                        {
                                            terrain = 0;
                                        }
                                        else if (terrain == 2)
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    if (terrain != 0 && terrain != 1)
                                    {
                                        terrain = 3;
                                    }
                                    else
                                    {
                                        terrain = 0;
                                    }
                                }
                                else if (dir == 3)
                                {
                                    if (tileCenterType1 == null)
                                    {
                                        if (terrain == 3)
                                        {
                                            terrain = 0;
                                        }
                                        else if (terrain == 2)
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    if (terrain != 0 && terrain != 1)
                                    {
                                        terrain = 2;
                                    }
                                    else
                                    {
                                        terrain = 1;
                                    }
                                }
                                else if (dir == 0)
                                {
                                    if (tileCenterType1 != null && tile1.getCenterValue() == 0)
                                    {
                                        int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                        int[] b2 = new int[2];
                                        System.arraycopy(b1, 0, b2, 0, 2);
                                        freeBlocks.addElement(b2);
                                        terrain = 2;
                                    }
                                    else if (terrain != 0 && terrain != 3)
                                    {
                                        terrain = 2;
                                    }
                                    else
                                    {
                                        terrain = 3;
                                    }
                                }
                                else if (dir == 2)
                                {
                                    if (tileCenterType1 != null && tile1.getCenterValue() == 2 || b == 0)
                                    {
                                        int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                        int[] b2 = new int[2];
                                        System.arraycopy(b1, 0, b2, 0, 2);
                                        freeBlocks.addElement(b2);
                                        terrain = 1;
                                    }
                                    else if (terrain == 0 || terrain == 3)
                                    {
                                        terrain = 0;
                                    }
                                    else
                                    {
                                        terrain = 1;
                                    }
                                }
                            }
                            // Ends this step at the chosen corner of tile2; a null point adds
                            // nothing.
                            int[] b1 = game.cornerPoint(tile2.col, tile2.row, terrain);
                            if (b1 != null)
                            {
                                int[] b2 = new int[2];
                                System.arraycopy(b1, 0, b2, 0, 2);
                                freeBlocks.addElement(b2);
                            }
                        }
                    }
                    // The exact screen target closes the list.
                    int[] bP = {targetX,targetY};
                    freeBlocks.addElement(bP);
                    // move each middle point onto the midpoint candidate that lies in its tile
                    for (int i = 0; i < freeBlocks.size()-2; i+=2)
                    {
                        int[] a = (int[])freeBlocks.elementAt(i+0);
                        int[] b = (int[])freeBlocks.elementAt(i+1);
                        int[] c = (int[])freeBlocks.elementAt(i+2);
                        // midpoints gives two candidates between a and c; the one in b's tile
                        // wins, else the other. Stepping by two leaves every even-index point
                        // where it was.
                        int[][] mid = game.midpoints(a[0],a[1], c[0], c[1]);
                        int[] t = game.toTile(b[0], b[1]);
                        int[] t1 = game.toTile(mid[0][0], mid[0][1]);
                        if (t[0] == t1[0] && t[1] == t1[1])
                        {
                            b[0] = mid[0][0];
                            b[1] = mid[0][1];
                        }
                        else
                        {
                            b[0] = mid[1][0];
                            b[1] = mid[1][1];
                        }
                    }
                    // Removes exact repeats; i-- rechecks the point that moved into the freed
                    // position.
                    for (int i = 0; i < freeBlocks.size()-1; i++)
                    {
                        int[] a = (int[])freeBlocks.elementAt(i+0);
                        int[] b = (int[])freeBlocks.elementAt(i+1);
                        if (a[0] == b[0] && a[1] == b[1])
                        {
                            freeBlocks.removeElementAt(i);
                            i--;
                        }
                    }
                    // drop points that continue a straight line
                    int[] a = null;
                    int[] b = null;
                    for (int i = 0; i < freeBlocks.size(); i++)
                    {
                        int[] c = (int[])freeBlocks.elementAt(i);
                        if (a == null)
                            a = c;
                        else
                        {
                            if (b != null)
                            {
                                // b is dropped when a to b and b to c are the same step, as in
                                // (0,0), (20,10), (40,20); a stays as the start of the straight
                                // run.
                                if (b[0]-a[0] == c[0]-b[0] && b[1]-a[1] == c[1]-b[1])
                                {
                                    freeBlocks.removeElementAt(i-1);
                                    i--;
                                }
                                else
                                    a = b;
                            }
                            b = c;
                        }
                    }
                    // Points within squared distance 2 of the one before are dropped: (10,10)
                    // followed by (11,11) gives 2, so the second goes, and i-- compares the same
                    // point with its new neighbour.
                    for (int i = 0; i < freeBlocks.size()-1; i++)
                    {
                        int[] a1 = (int[])freeBlocks.elementAt(i+0);
                        int[] b1 = (int[])freeBlocks.elementAt(i+1);
                        int dist = (b1[0]-a1[0])*(b1[0]-a1[0])+(b1[1]-a1[1])*(b1[1]-a1[1]);
                        if (dist <= 2)
                        {
                            freeBlocks.removeElementAt(i+1);
                            i--;
                        }
                    }
                    float oldX = this.posX;
                    float oldY = this.posY;

                    // drop the first point if the unit already stands on it
                    if (freeBlocks.size() > 0)
                    {
                        int[] a1 = (int[])freeBlocks.firstElement();
                        if (a1[0] == (int)this.posX &&
                                a1[1] == (int)this.posY)
                            freeBlocks.removeElementAt(0);
                    }
                    int lastX = (int)this.posX;
                    int lastY = (int)this.posY;
                    // Each leg is a move from the previous point. A leg with |dx|/2 within 3 of
                    // |dy| already runs along the 2:1 screen diagonal and becomes one step-0 move;
                    // any other leg becomes a step 1, which bends it. dx 40 and dy 18 give |20 -
                    // 18| = 2, so that leg goes straight.
                    for (int i = 0; i < freeBlocks.size(); i++)
                    {
                        int[] a1 = (int[])freeBlocks.elementAt(i);
                        int dx = a1[0] - lastX;
                        int dy = a1[1] - lastY;
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        if (Math.abs(absDx/2 - absDy) <= 3)
                            this.orderMoveTo(a1[0], a1[1], moveMode);
                        else
                            this.sendCommand(new int[]{1, a1[0], a1[1], moveMode, -1});
                        lastX = a1[0];
                        lastY = a1[1];
                    }

                    // The static scratch lists are emptied so the next unit starts clean.
                    freeSprites.removeAllElements();
                    freeBlocks.removeAllElements();
                    int[] lastPosition = this.lastPosition;
                    // The moves were inserted behind this step, so removing it makes the first of
                    // them the new head.
                    animQueue.removeAt(0);
                    continue;
                }
                // Step 0 moves toward (cur[1], cur[2]) at speed cur[3] and stays at the head until
                // moveToward reports arrival.
                if (step == 0) {
                    int destX = cur[1];
                    int destY = cur[2];
                    float speed = cur[3];
                    if (moveToward(destX, destY, speed)) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 1) {
                    boolean horizontalFirst = cur[4] == 1;
                    if (cur[4] == -1) {
                        horizontalFirst = facing == 3 || facing == 1;
                    }
                    int fromX = (int) this.posX;
                    int fromY = (int) this.posY;
                    int toX = cur[1];
                    int toY = cur[2];
                    int moveMode = cur[3];
                    // Up to two step-0 moves are inserted and a leg of zero length is skipped: a
                    // bend at the start queues only the second move, a bend at the target only the
                    // first.
                    int[] bend = game.bendPoint(fromX, fromY, toX, toY, horizontalFirst);
                    if (bend[0] != fromX || bend[1] != fromY) {
                        orderMoveTo(bend[0], bend[1], moveMode);
                    }
                    if (bend[0] != toX || bend[1] != toY) {
                        orderMoveTo(toX, toY, moveMode);
                    }
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 4) {
                    handleEvent(cur[1]);
                    if (animQueue.size > 0) {
                        animQueue.removeAt(0);
                    }
                } else if (step == 5) {
                    if (owner != null) {
                        owner.removeUnit(this);
                    }
                    animQueue.removeAt(0);
                } else if (step == 6) {
                    if (cur[2] == 1) {
                        frame = 0;
                    }
                    cur[1]--;
                    if (cur[1] <= 0) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 3) {
                    facing = cur[1];
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 7) {
                    this.animationId = cur[1];
                    cur[2] = frame = cur[2] + 1;
                    cur[3]--;
                    if (cur[3] <= 0) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 8) {
                    emoteId = cur[1];
                    emoteDuration = cur[2];
                    emoteTime = 0;
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 10) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 9) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 11) {
                    MapTile tile = game.board.tiles[this.tileY][this.tileX];
                    MapTile sideTile = game.neighborTile(this.tileX, this.tileY, side);
                    Game.sideOf(side);
                    // If the facility type is on neither this tile (as base or overlay) nor the
                    // neighbouring side tile, the facility is gone and the orders are dropped.
                    if (facilityId != tile.getFacilityId() && facilityId != tile.getOverlayFacilityId() && sideTile != null
                            && facilityId != sideTile.getSideFacilityId() && sideTile != null
                            && facilityId != sideTile.getOtherSideFacilityId()) {
                        clearOrders();
                    } else {
                        // On the first frame the unit gets its place: modes 8 and 9 go straight to
                        // place 0, others one past game.queuePosition.
                        if (this.queueIndex == -1) {
                            if (mode == 8) {
                                this.queueIndex = 0;
                            } else if (mode == 9) {
                                this.queueIndex = 0;
                            } else {
                                this.queueIndex = game.queuePosition(this.tileX, this.tileY, this, facilityId, side) + 1;
                            }
                        }
                        // a partner waiting at the spot takes this unit's place in the queue
                        if (facilityId != -1 && game.facilities[facilityId].placeKind == 2 && this.queueIndex == 1
                                && game.board.tiles[this.tileY][this.tileX].centerSlot != null
                                && game.board.tiles[this.tileY][this.tileX].centerSlot.index == -1) {
                            Unit spot = game.board.tiles[this.tileY][this.tileX].getSpot();
                            if (spot != null && spot.linked.size > 0) {
                                Unit2 other = (Unit2) spot.linked.elements[0];
                                if (other.kind == 7) {
                                    if (game.facilities[facilityId].axis == 2) {
                                        this.tileX--;
                                    } else {
                                        this.tileY--;
                                    }
                                    other.handleEvent(23);
                                    this.partner = other;
                                    other.partner = this;
                                    other.timer = 0;
                                    resetAnimation();
                                    startAction(9, facilityId, this.tileX, this.tileY);
                                    return;
                                }
                            }
                        }
                        // Place 0 walks to the command's own point; later places stand at
                        // queuePoint along direction, turned round by two for facility categories
                        // 23 and 17 so the line forms on the other side.
                        int destX;
                        int destY;
                        if (this.queueIndex == 0) {
                            destX = cur[1];
                            destY = cur[2];
                        } else {
                            int dir = this.direction;
                            int kind = -1;
                            if (facilityId != -1) {
                                kind = game.unitTypes[facilityId].category;
                            }
                            if (kind == 23 || kind == 17) {
                                dir = (this.direction + 2) % 4;
                            }
                            int[] point = game.queuePoint(this.tileX, this.tileY, dir, this.queueIndex, this, facilityId);
                            destX = point[0];
                            destY = point[1];
                        }
                        // Speed 0 makes moveToward use computeSpeed; until arrival the step stays
                        // at the head and the frame ends.
                        if (moveToward(destX, destY, 0.0F)) {
                            // At facility 83, first in line with an empty center slot and a kind-7
                            // unit waiting at the spot, the two units pair, the partner steps
                            // aside by the spot's status, and both play a greeting exchange
                            // instead of using the facility.
                            if (facilityId == 83 && this.queueIndex == 1 && game.board.tiles[this.tileY][this.tileX].centerSlot != null
                                    && game.board.tiles[this.tileY][this.tileX].centerSlot.index == -1) {
                                Unit spot = game.board.tiles[this.tileY][this.tileX].getSpot();
                                if (spot != null && spot.linked.size > 0) {
                                    Unit2 other = (Unit2) spot.linked.elements[0];
                                    if (other.kind == 7) {
                                        this.partner = other;
                                        this.partner.partner = this;
                                        this.partner.timer = 0;
                                        timer = 0;
                                        resetAnimation();
                                        // Partner offsets per spot status 0 to 3; status 1 moves
                                        // the partner by (+4, +2).
                                        int[][] offsets = {{4, -2}, {4, 2}, {-4, 2}, {-4, -2}};
                                        this.partner.handleEvent(0);
                                        this.partner.orderMoveTo((int) (this.partner.posX + offsets[spot.getStatus()][0]),
                                                (int) (offsets[spot.getStatus()][1] + this.partner.posY), 0);
                                        this.partner.face((spot.getStatus() + 2 + 4) % 4);
                                        this.partner.handleEvent(24);
                                        this.partner.orderToggle(30, true);
                                        this.partner.queueAnimation(Game.iconFor(Game.greetIcon));
                                        this.partner.orderToggle(70, true);
                                        this.partner.queueAnimation(Game.iconFor(Game.replyIcon));
                                        this.partner.orderToggle(20, true);
                                        face(spot.getStatus());
                                        handleEvent(24);
                                        queueAnimation(Game.iconFor(Game.greetIcon));
                                        orderToggle(60, true);
                                        queueAnimation(Game.iconFor(Game.answerIcon));
                                        orderToggle(60, true);
                                        return;
                                    }
                                }
                            }
                            // On arrival the frame resets and the unit turns: modes other than 0,
                            // 1 and 3 face direction (or away from the tile's center value for
                            // facility categories 18, 23 and 17), while modes 0, 1 and 3 turn
                            // direction round by two.
                            frame = 0;
                            app.model.Unit facility;
                            if (facilityId >= 0) {
                                facility = game.facilities[facilityId];
                            } else {
                                facility = null;
                            }
                            if (mode != 3 && mode != 0 && mode != 1) {
                                if (mode != 1) {
                                    facing = this.direction;
                                    if (facility != null && (game.unitTypes[facilityId].category == 18 || game.unitTypes[facilityId].category == 23
                                            || game.unitTypes[facilityId].category == 17)) {
                                        facing = (tile.getCenterValue() + 2) % 4;
                                    }
                                }
                            } else {
                                this.direction = (this.direction + 2) % 4;
                            }
                            // Modes 8 and 9, and facilities of category 10, skip the line and run
                            // the command at once.
                            if (mode == 8) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            if (mode == 9) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            if (facility != null && facility.category == 10) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            // A facility has one place per slot, or one place without a facility;
                            // a unit whose place is below that count stands at the facility and
                            // runs its command.
                            int length;
                            if (facility != null) {
                                length = facility.slots.length;
                            } else {
                                length = 1;
                            }
                            if (this.queueIndex < length) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            // The spot is what the line belongs to: for category 20 the slot
                            // object on the neighbouring tile's side, for bit-31 types the tile's
                            // sub spot, otherwise the tile's spot. A missing side slot drops the
                            // orders.
                            Unit spot;
                            if (facility != null && facility.category == 20) {
                                MapTile linkTile = game.neighborTile(this.tileX, this.tileY, side);
                                if (Game.sideOf(side) == 0) {
                                    if (linkTile.rightSlot == null) {
                                        clearTargets();
                                        resetAnimation();
                                        handleEvent(0);
                                        return;
                                    }
                                    spot = linkTile.rightSlot.from;
                                } else {
                                    if (linkTile.leftSlot == null) {
                                        clearTargets();
                                        resetAnimation();
                                        handleEvent(0);
                                        return;
                                    }
                                    spot = linkTile.leftSlot.from;
                                }
                            } else if (facility != null && facility.hasFlag(Integer.MIN_VALUE)) {
                                spot = game.board.tiles[this.tileY][this.tileX].getSubSpot();
                            } else {
                                spot = game.board.tiles[this.tileY][this.tileX].getSpot();
                            }
                            // find the slot this unit may move up to, or -1 if it has to keep waiting
                            int slot;
                            // First in line (place equal to the slot count), the unit takes the
                            // lowest slot that no other unit on this tile, facility and spot
                            // holds; further back, it moves up one place if nobody holds the place
                            // ahead. With two slots and slot 0 taken, it gets slot 1.
                            findSlot: {
                                if (this.queueIndex == length) {
                                    for (slot = 0; slot < length; slot++) {
                                        int k = 0;
                                        boolean free;
                                        while (true) {
                                            if (k >= game.units.size()) {
                                                free = true;
                                                break;
                                            }
                                            Unit2 other = (Unit2) game.units.elementAt(k);
                                            if (other != this && other.tileX != -1 && other.tileX == this.tileX && other.tileY == this.tileY
                                                    && other.facilityId == facilityId) {
                                                Unit otherSpot = null;
                                                if (facility != null && facility.category == 20) {
                                                    MapTile otherTile = game.neighborTile(other.tileX, other.tileY, side);
                                                    int otherSide = Game.sideOf(side);
                                                    if (otherSide == 0 && otherTile.rightSlot != null) {
                                                        otherSpot = otherTile.rightSlot.from;
                                                    } else if (otherSide == 3 && otherTile.leftSlot != null) {
                                                        otherSpot = otherTile.leftSlot.from;
                                                    }
                                                } else {
                                                    otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                            ? game.board.tiles[other.tileY][other.tileX].getSubSpot()
                                                            : game.board.tiles[other.tileY][other.tileX].getSpot();
                                                }
                                                if ((spot == otherSpot || other.tileX == this.tileX && other.tileY == this.tileY)
                                                        && other.queueIndex == slot) {
                                                    free = false;
                                                    break;
                                                }
                                            }
                                            k++;
                                        }
                                        if (free) {
                                            break findSlot;
                                        }
                                    }
                                    slot = -1;
                                } else {
                                    slot = this.queueIndex - 1;
                                    for (int k = 0; k < game.units.size(); k++) {
                                        Unit2 other = (Unit2) game.units.elementAt(k);
                                        if (other != this && other.tileX != -1 && other.tileX == this.tileX && other.tileY == this.tileY
                                                && other.facilityId == facilityId) {
                                            Unit otherSpot = null;
                                            if (facility != null && facility.category == 20) {
                                                if (other.direction % 2 != this.direction % 2) {
                                                    continue;
                                                }
                                                MapTile otherTile = game.neighborTile(other.tileX, other.tileY, side);
                                                int otherSide = Game.sideOf(side);
                                                if (otherSide == 0 && otherTile.rightSlot != null) {
                                                    otherSpot = otherTile.rightSlot.from;
                                                } else if (otherSide == 3 && otherTile.leftSlot != null) {
                                                    otherSpot = otherTile.leftSlot.from;
                                                }
                                            } else {
                                                otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                        ? game.board.tiles[other.tileY][other.tileX].getSubSpot()
                                                        : game.board.tiles[other.tileY][other.tileX].getSpot();
                                            }
                                            if ((spot == otherSpot || other.tileX == this.tileX && other.tileY == this.tileY)
                                                    && other.queueIndex == this.queueIndex - 1) {
                                                slot = -1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (slot == 0 && slot == this.queueIndex) {
                                slot = -1;
                            }
                            // When a unit moves up outside mode 3, every unit on the same spot
                            // further back moves up one place too, so the line keeps no gaps: a
                            // unit going from place 2 to 1 turns places 3, 4, 5 into 2, 3, 4.
                            if (slot != -1) {
                                if (mode != 3) {
                                    for (int k = 0; k < game.units.size(); k++) {
                                        Unit2 other = (Unit2) game.units.elementAt(k);
                                        if (other != this && other.tileX != -1) {
                                            Unit otherSpot = null;
                                            if (facility != null && facility.category == 20) {
                                                if (other.direction % 2 != this.direction % 2) {
                                                    continue;
                                                }
                                                MapTile otherTile = game.neighborTile(other.tileX, other.tileY, side);
                                                int otherSide = Game.sideOf(side);
                                                if (otherSide == 0 && otherTile.rightSlot != null) {
                                                    otherSpot = otherTile.rightSlot.from;
                                                } else if (otherSide == 3 && otherTile.leftSlot != null) {
                                                    otherSpot = otherTile.leftSlot.from;
                                                }
                                            } else {
                                                otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                        ? game.board.tiles[other.tileY][other.tileX].getSubSpot()
                                                        : game.board.tiles[other.tileY][other.tileX].getSpot();
                                            }
                                            if ((spot == otherSpot || other.tileX == this.tileX && other.tileY == this.tileY)
                                                    && other.queueIndex > this.queueIndex) {
                                                other.queueIndex--;
                                            }
                                        }
                                    }
                                }
                                // The head stays, so on the next frame the unit walks to the point
                                // of its new place.
                                this.queueIndex = slot;
                            } else if (cur[3] != -1 && --cur[3] <= 0) {
                                clearOrders();
                            }
                        }
                    }
                } else if (step == 12) {
                    if (this.seekMode == 0) {
                        if (currentAction == null) {
                            clearOrders();
                            continue;
                        }
                        moveToTarget(true);
                        continue;
                    }
                    moveToTarget(true);
                    continue;
                } else if (step == 13) {
                    getInfo().add(cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 14) {
                    game.showMessage(cur[1], game.status.texts[0] + "\t" + getInfo().name, null);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 15) {
                    flags2 = cur[1];
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 16) {
                    flags2 = BitUtils.or(flags2, cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 17) {
                    flags2 = BitUtils.andNot(flags2, cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 18) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 19) {
                    clearTargets();
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 20) {
                    clearTargets();
                    handleEvent(0);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 21) {
                    animQueue.removeAt(0);
                    if (owner == null) {
                        game.releaseUnit(this);
                        continue;
                    }
                    flags2 = BitUtils.andNot(flags2, 512);
                    continue;
                } else if (step == 28) {
                    animQueue.removeAt(0);
                    moveToTarget(true);
                    continue;
                } else if (step == 22) {
                    if (currentAction != null) {
                        currentAction.animating = false;
                        currentAction.frameCounter = 0;
                        currentAction.linked.remove(this);
                    }
                    currentAction = null;
                    animQueue.removeAt(0);
                    setWaiting(true);
                    flags2 |= 0x200;
                    continue;
                } else if (step == 23) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 24) {
                    int[] args = new int[cur.length - 1];
                    System.arraycopy(cur, 1, args, 0, args.length);
                    game.runCommand(args);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 25) {
                    if (!isActive()) {
                        moveToTarget(false);
                    }
                    if (animQueue.size > 0) {
                        animQueue.removeAt(0);
                    }
                    continue;
                } else if (step == 26) {
                    game.board.tiles[cur[2]][cur[1]].addOccupancy(cur[3], 1);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 27) {
                    game.board.tiles[cur[2]][cur[1]].addOccupancy(cur[3], -1);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 32) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 33) {
                    if (target != null) {
                        target.linked.remove(this);
                    }
                    target = null;
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 29) {
                    animQueue.removeAt(0);
                    // Runs only for modes 0, 1 and 3, with a tile and a target. If another unit on
                    // the same tile and facility has the same queue index (place in line), commands are
                    // dropped up to the next step 33, which then releases the target. With no 33
                    // the queue empties.
                    // Those behind (a higher index) and those still on their way (-1) leave the
                    // sequence to the unit in front.
                    if (mode != 0 && mode != 1 && mode != 3 || this.tileX == -1 || target == null) {
                        continue;
                    }
                    int k = 0;
                    boolean free;
                    while (true) {
                        if (k >= game.units.size()) {
                            free = true;
                            break;
                        }
                        Unit2 other = (Unit2) game.units.elementAt(k);
                        if (other != this && other.tileX != -1 && other.tileX == this.tileX && other.tileY == this.tileY
                                && other.facilityId == facilityId && this.queueIndex == other.queueIndex) {
                            free = false;
                            break;
                        }
                        k++;
                    }
                    if (!free) {
                        // skip the queued commands up to the next command 33
                        while (animQueue.size > 0 && ((int[]) animQueue.elements[0])[0] != 33) {
                            animQueue.removeAt(0);
                        }
                    }
                    continue;
                } else if (step == 30) {
                    animQueue.removeAt(0);
                    if (mode != 0 && mode != 1 && mode != 3 || this.tileX == -1) {
                        continue;
                    }
                    MapTile tile = game.neighborTile(this.tileX, this.tileY, side);
                    int tileSide = Game.sideOf(side);
                    int[] info = null;
                    if (tile != null && tileSide == 0) {
                        info = tile.firstSlotData;
                    } else if (tile != null && tileSide == 3) {
                        info = tile.secondSlotData;
                    }
                    if (info != null && info[4] == 1) {
                        // skip the queued commands up to and including the next command 26
                        int skipped;
                        do {
                            if (animQueue.size <= 0) {
                                break;
                            }
                            skipped = ((int[]) animQueue.elements[0])[0];
                            animQueue.removeAt(0);
                        } while (skipped != 26);
                    }
                    continue;
                }
            }
            catch (Exception ex)
            {
                // Any failure in a step unlinks the unit, empties its queue and returns it to kind
                // 0; with the queue empty, the loop then ends.
                if (currentAction != null)
                {
                    currentAction.animating = false;
                    currentAction.frameCounter = 0;
                    currentAction.linked.remove(this);
                    currentAction = null;
                }
                if (target != null)
                {
                    target.linked.remove(this);
                    target = null;
                }
                actionId = -1;
                clearTargets();
                resetAnimation();
                handleEvent(0);
                continue;
            }
            finally
            {
                // finally also runs on continue and return, so batchIndex is -1 whenever no step
                // is running and sendCommand calls from outside append.
                batchIndex = -1;
            }
            // Reached only by steps that keep their command at the head to go on next frame.
            return;
        }
    }

	// Runs the command selected in agility against the tile the unit stands on
	// and the tile in front of it.
	private void executeCommand() {
		Unit2 sec = null;
		// The tile in front of the unit on the side in actionSlot, and the side of that tile that
		// faces back.
		MapTile nextTile = game.neighborTile(this.tileX, this.tileY, this.actionSlot);
		int layer = Game.reverseDirection(this.actionSlot);
		try {
			// The command still applies only if breedCount is the base or top type of this tile or
			// the front or back type of the tile in front; otherwise the facility is gone and the
			// command is abandoned.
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
				app.model.Unit facilityType = this.breedCount >= 0 ? game.unitTypes[this.breedCount]
						: null;
				Unit facility;
				// Category-20 facilities are slot objects on the front tile, chosen by the side
				// facing back; bit-31 types are the tile's side facility and other types its
				// facility, both released from the tile here.
				if (facilityType != null && facilityType.category == 20) {
					if (layer == 0 && nextTile.rightSlot != null)
						facility = nextTile.rightSlot.from;
					else
						facility = layer == 3 && nextTile.leftSlot != null ? nextTile.leftSlot.from
								: null;
				} else if (facilityType != null
						&& facilityType.hasFlag(Integer.MIN_VALUE)) {
					facility = baseTile.sideFacility();
					baseTile.releaseSideFacility();
				} else {
					facility = baseTile.facility();
					baseTile.releaseFacility();
				}
				// Later tile reads use the facility's own tile.
				if (facility != null)
					baseTile = game.map.tiles[facility.row][facility.column];
				// The unit turns to the facility: by the layout's direction for the facility's
				// variant, else the type's fixed direction, else the tile's orientation modulo 4.
				if (facilityType != null) {
					Item layout = game.facilityLayouts[facilityType.layoutIndex];
					if (layout.directions.length > 0
							&& facility.variant() < layout.directions.length
							&& facility.variant() != -1)
						queueMove(layout.directions[facility.variant()]);
					else if (facilityType.direction != -1)
						face(facilityType.direction);
					else 
						queueMove(baseTile.orientation() % 4);
				}
				// Move type 6 ends a trip: the queue is cleared and the unit goes to kind 15.
				if (this.agility == 6) {
					if (this.owner == null) {
						resetAnimation();
						handleEvent(15);
					} else {
						resetAnimation();
						handleEvent(15);
						// a resident gone out comes home (the map's act) when his home window opens, at
						// once if it is open
						if (this.mode == 0) {
							this.wakeHour = checkState() ? -1 : this.homeIndex != -1 ? game.buildings[this.homeIndex].upkeep : 23;
						}
					}
				} else if (this.agility == 0) {
					this.actionId = -1;
					this.flags2 = BitUtils.andNot(this.flags2, 536870912);
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Unit found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						moveToTarget(true);
					} else {
						// The facility lists the unit as a visitor, and bit 65536 marks the
						// running sequence until step 17 clears it.
						this.target = found;
						this.target.linked.add(this);
						this.flags2 = BitUtils.or(this.flags2, 65536);
						baseTile.occupy();
						face(this.actionSlot);
						handleEvent(3);
						beginSequence();
						pause(20, true);
						queueEnter(frontTile.col, frontTile.row, frontLayer);
						queueIdle(0);
						orderMoveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0], (int) this.posY
								+ 10 * dirOffsets[this.actionSlot][1], 0);
						awaitArrival();
						face(this.actionSlot == 3 ? 1 : 3);
						queueOrder(frontTile.col, frontTile.row, frontLayer);
						pause(20, true);
						awaitIdle();
						dropLoad();
						queueClearFlag(65536);
						faceFront();
						queueIdle(0);
						endSequence();
					}
				} else if (this.agility == 1) {
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Unit found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						moveToTarget(true);
					} else {
						this.target = found;
						this.target.linked.add(this);
						if (this.animation.size > 0) {
							this.flags2 = BitUtils.or(this.flags2, 65536);
							baseTile.occupy();
							handleEvent(4);
							this.facing = this.actionSlot;
							beginSequence();
							pause(20, true);
							queueEnter(frontTile.col, frontTile.row, frontLayer);
							handleEvent(0);
							orderMoveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0],
									(int) this.posY + 10 * dirOffsets[this.actionSlot][1], 0);
							awaitArrival();
							queueOrder(frontTile.col, frontTile.row, frontLayer);
							awaitIdle();
							queueClearFlag(65536);
							queueClearFlag(8);
							endSequence();
						} else {
							this.flags2 = BitUtils.or(this.flags2, 65536);
							resetAnimation();
							baseTile.occupy();
							handleEvent(4);
							this.facing = this.actionSlot;
							beginSequence();
							pause(20, true);
							queueEnter(frontTile.col, frontTile.row, frontLayer);
							queueIdle(0);
							orderMoveTo((int) this.posX + 20 * dirOffsets[this.actionSlot][0],
									(int) this.posY + 10 * dirOffsets[this.actionSlot][1], 0);
							awaitArrival();
							face(this.actionSlot == 1 ? 3 : 1);
							queueOrder(frontTile.col, frontTile.row, frontLayer);
							pause(20, true);
							awaitIdle();
							awaitIdle();
							queueClearFlag(65536);
							queueClearFlag(8);
							consume();
							queueIdle(15);
							// For an outing, the message for its kind is shown only while that
							// event has not yet happened.
							if (this.actionId != -1) {
								Festival festival = game.festivals[this.actionId];
								if (festival.kind == 0) {
									if (!game.hasEvent(134))
										game.showMessage(134, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 1) {
									if (!game.hasEvent(135))
										game.showMessage(135, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 2) {
									if (!game.hasEvent(136))
										game.showMessage(136, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 3) {
									if (!game.hasEvent(137))
										game.showMessage(137, game.nameOf(this.owner) + "\t" + displayName(false), null);
								} else if (festival.kind == 4 && !game.hasEvent(133))
									game.showMessage(133, game.nameOf(this.owner) + "\t" + displayName(false), null);
								// Kind 1 takes the first candidate slot whose rank is -1; kind 2
								// starts at slot 0 or 1 at random and takes the first of those two
								// that has a rank, wrapping once.
								this.childIndex = -1;
								if (festival.kind == 1) {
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
						app.model.Unit targetType = this.target.getType();
						if (this.target.isClosed()) {
							queueIdle(0);
							if (checkState()) {
								if (!isLeaving())
									deactivate();
							}
						} else if (targetType != null
								&& targetType.category == 10) {
							this.currentAction = this.target;
							this.currentAction.linked.add(this);
							queueIdle(8);
						} else if (targetType != null
								&& targetType.category == 21) {
							this.currentAction = this.target;
							this.currentAction.linked.add(this);
							queueIdle(8);
						} else {
							this.target.linked.add(this);
							queueIdle(7);
						}
					}
				} else if (this.agility == 3) {
					int[] fpos = game.toTilePos((int) this.posX,
							(int) this.posY);
					MapTile frontTile = game.neighborTile(this.tileX, this.tileY,
							this.actionSlot);
					int frontLayer = Game.reverseDirection(this.actionSlot);
					Unit found = Game.facilityAt(frontTile, frontLayer);
					if (found == null) {
						moveToTarget(true);
					} else {
						this.target = found;
						this.target.linked.add(this);
						app.model.Unit usedType = baseTile.occupy();
						this.flags2 = BitUtils.or(this.flags2, 65536);
						handleEvent(16);
						face(this.actionSlot);
						// A unit carrying nothing (load 0) shows emote 12 first.
						if (this.load == 0)
							queueAnimation(12);
						beginSequence();
						// The pause is 10 frames with bit 8 set and 20 without.
						if (BitUtils.testBits(this.flags2, 8))
							setMode(10);
						else {
							setMode(20);
						}
						queueEnter(frontTile.col, frontTile.row, frontLayer);
						int direction = this.actionSlot;
						MapTile stepTile = game.map.tiles[fpos[1]
								+ Game.directionOffsets[direction][1]][fpos[0]
								+ Game.directionOffsets[direction][0]];
						int layerHere = game.layerAt((int) this.posX,
								(int) this.posY);
						int[] spos = game.toScreenPos(stepTile.col, stepTile.row, layerHere);
						orderMoveTo(spos[0], spos[1], 0);
						awaitArrival();
						queueOrder(frontTile.col, frontTile.row, frontLayer);
						awaitIdle();
						queueClearFlag(65536);
						if (usedType != null
								&& (usedType.category == 4 || usedType.category == 3)) {
							if (BitUtils.testBits(this.flags2, 8))
								queueClearFlag(8);
							else 
								dropLoad();
						}
						queueIdle(0);
						endSequence();
					}
				} else if (this.agility == 4) {
					queueIdle(19);
				} else if (this.agility == 5) {
					// Outside mode 3 and era 4, type 5 also sets bit 17, which updateTurn clears.
					if (this.mode != 3 && this.era != 4)
						this.flags2 |= 131072;
					queueIdle(9);
				} else if (this.agility == 7) {
					queueIdle(20);
				} else if (this.agility == 8) {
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
							sec.resetAnimation();
							sec.queueIdle(0);
							sec.setMode(70);
							sec.awaitIdle();
							int numberX = Game.screenX(
									this.currentCell.col, this.currentCell.row)
									+ MapTile.standOffset[0];
							int numberY = Game.screenY(
									this.currentCell.col, this.currentCell.row)
									+ MapTile.standOffset[1];
							orderMoveTo(numberX, numberY, 0);
							face(1);
						}
						queueIdle(21);
						setMode(20);
						queueAnimation(26);
					} else {
						handleEvent(20);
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
						sec.handleEvent(22);
						sec.timer = 0;
						sec.setMode(30);
						sec.queueAnimation(Game.pickOne(Game.sharedEmotes));
						sec.setMode(70);
						sec.queueAnimation(Game.pickOne(Game.partnerEmotes));
						sec.setMode(20);
						handleEvent(22);
						this.timer = 0;
						queueAnimation(Game.pickOne(Game.sharedEmotes));
						setMode(60);
						queueAnimation(Game.pickOne(Game.ownEmotes));
						setMode(60);
					} else {
						resetAnimation();
						handleEvent(0);
					}
				}
			}
		} catch (Exception e) {
			// A failure leaves the queue as it stands.
			game.toTilePos((int) this.posX, (int) this.posY);
		}
	}

	/**
	 * Walking speed in pixels per frame: 2.23 base, three quarters of that for a mode-1 unit with
	 * bit 8. With bit 8 or 65536 the speed grows with getPopulationBonus, from ×1.0 below 100 to
	 * ×1.4 below 500; otherwise, or at 500 and more, it is ×1.5. A bonus of 250 gives 2.23 × 1.2 =
	 * 2.676.
	 */
	private float computeSpeed() {
		float speedFactor = 2.23f;
		if (this.mode == 1 && BitUtils.testBits(this.flags2, 8))
			speedFactor = 1.6725f;
		if (BitUtils.testBits(this.flags2, 8)
				|| BitUtils.testBits(this.flags2, 65536)) {
			int fscore = getPopulationBonus(true);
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
		// Up to ten random district tiles; a tile one step from the unit in any direction, or one
		// it cannot reach, is drawn again. The last tile drawn is returned even if it failed.
		for (int i = 0; i < 10; i++) {
			t = this.owner.randomTile();
			boolean gotit = true;
			for (int j = 0; j < Game.directionOffsets.length; j++) {
				if (t.col == arrayint[0] + Game.directionOffsets[j][0]
						&& t.row == arrayint[1] + Game.directionOffsets[j][1]) {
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

	/**
	 * Returns a reachable tile at one of the district's category-10 items, the last such item in
	 * the list winning; with none it falls back to the same random search as pickRandomTile.
	 */
	private MapTile pickTargetTile() {
		int[] arrayint = game.toTilePos((int) this.posX, (int) this.posY);
		Vector v = new Vector();
		for (int i = 0; i < this.owner.items.size(); i++) {
			Unit target = (Unit) this.owner.items.elementAt(i);
			app.model.Unit marketType = target.getType();
			if (marketType != null && marketType.category == 10)
				v.addElement(target);
		}
		MapTile lastGoodTile = null;
		for (int i = 0; i < v.size(); i++) {
			Unit tar = (Unit) v.elementAt(i);
			for (int j = 0; j < 3; j++) {
				MapTile t = game.map.tiles[tar.row][tar.column];
				t = District.tileInGroup(t.marker);
				if (canReach(t)) {
					lastGoodTile = t;
					break;
				}
			}
		}
		if (lastGoodTile == null) {
			for (int i = 0; i < 10; i++) {
				MapTile t = this.owner.randomTile();
				lastGoodTile = t;
				boolean gotit = true;
				for (int j = 0; j < Game.directionOffsets.length; j++) {
					if (t.col == arrayint[0] + Game.directionOffsets[j][0]
							&& t.row == arrayint[1] + Game.directionOffsets[j][1]) {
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
		this.randomQueue = new ObjectList();
		Vector v = new Vector();
		for (int i = 0; i < this.owner.groups.size(); i++) {
			v.addElement(this.owner.groups.elementAt(i));
		}
		// Squads whose first tile lacks flag 256 are dropped before the pick.
		for (int i = v.size() - 1; i >= 0; i--) {
			Squad squad = (Squad) v.elementAt(i);
			MapTile tile = (MapTile) squad.tiles.firstElement();
			if (!tile.hasFlag(256)) {
				v.removeElementAt(i);
			}
		}
		// Queues three consecutive flagged squads with wraparound, each by its index in
		// owner.groups: of 4 flagged squads, starting at the fourth gives the fourth, first, second.
		// Fewer than three repeat, and none leaves a modulo by zero that throws.
		int nbr = Game.random(v.size());
		for (int i = 0; i < 3; i++) {
			this.randomQueue.add(new Integer(this.owner.groups.indexOf(v.elementAt(nbr))));
			nbr++;
			nbr = (nbr + v.size()) % v.size();
		}
	}

	/**
	 * Ends a working turn: frees the facility and job, clears bits 17 and 6, may choose an outing,
	 * and returns the unit to kind 0; a tier-5 unit also gets a popup value.
	 */
	private void updateTurn() {
		stopUsing(this.currentAction);
		releaseJob();
		this.flags2 = BitUtils.andNot(this.flags2, 131072);
		this.flags2 = BitUtils.andNot(this.flags2, 64);
		resetCounter(100);
		boolean executedDebug = false;
		// A tracked unit alternates: one turn sets bit 26 and counts as an outing chosen, the next
		// sets the tracker to state 7 and clears the bit.
		if (game.tracker != null && game.tracker.target == this) {
			if (BitUtils.testBits(this.flags2, 67108864)) {
				game.tracker.setState(7);
				this.flags2 = BitUtils.andNot(this.flags2, 67108864);
			} else {
				this.flags2 = BitUtils.or(this.flags2, 67108864);
				executedDebug = true;
			}
		}
		// A unit of tier 3 or more outside mode 3, with 100 event points and no event running,
		// rolls for an outing with the odds for its cost.
		if (!executedDebug && this.tier >= 3 && this.mode != 3) {
			if (!game.isEventRunning() && this.eventPoints >= 100) {
				int enforcement;
				FestivalOdds odds = game.festivalOdds[this.cost];
				int who = Game.random(100);
				this.actionId = -1;
				int enforceLevel = odds.firstChance;
				// A single tier-4 unit first rolls against firstChance. With a candidate below
				// rank 300 it chooses kind 1 (no candidate ranked yet, or fewer than two and a
				// second roll under firstChance) or else kind 2; with none it rebuilds its
				// candidates and rolls again without the first threshold.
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
							who = 100 - enforceLevel == 0 ? 0 : Game.random(100 - enforceLevel);
							enforcement = -1;
							enforceLevel = 0;
						}
					} else {
						enforcement = -1;
					}
				} else {
					// Other units roll who in 0 to 99 - firstChance; a married tier-4 unit instead
					// draws 0, 1 or 2 to take outing kind 3, the tier-based kind, or nothing.
					if (100 - enforceLevel == 0) {
						who = 0;
					} else {
						who = Game.random(100 - enforceLevel);
					}
					if (this.leader != null && this.tier == 4) {
						enforcement = Game.random(3);
					} else {
						enforcement = -1;
					}
					enforceLevel = 0;
				}
				// Thresholds add up: with firstChance 20, secondChance 30 and thirdChance 40, a
				// unit whose threshold was reset to 0 gets kind 3 for who up to 30 and the next
				// pick for who up to 70.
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
				// A roll that chose nothing uses up the event points.
				if (!executedDebug)
					this.eventPoints = 0;
			}
		}
		// A chosen outing, or a tracker start, hands the unit game.commands[1].
		if (executedDebug)
			this.commandList.add(game.commands[1]);
		handleEvent(0);
		checkState();
		// Tier 5 gets a popup of (district base value + one of four stats at random) / 10: 300 and
		// 150 give 45.
		if (this.tier == 5) {
			int g = this.owner.baseValue();
			int b = Game.random(4);
			if (b == 0)
				g += getAttack(true);
			else if (b == 1)
				g += getPopulationBonus(true);
			else if (b == 2)
				g += getBuildCount(true);
			else if (b == 3)
				g += getStatTotal(true);
			setPendingAction(g / 10);
		}
	}

	private void releaseJob() {
		if (this.currentAction != null) {
			leaveFacility(this.currentAction);
			this.currentAction.animating = false;
			this.currentAction.frameCounter = 0;
			this.currentAction.linked.remove(this);
		}
		this.currentAction = null;
	}


	/**
	 * Puts the unit on its district's waiting and member lists once. Unless the unit is retired
	 * (mode 3), the last retired housemate goes along when every other member not already waiting
	 * is retired; a working member still at home keeps them.
	 */
	private void registerPending() {
		if (this.owner.waitingList.contains(this)) {
			return;
		}
		this.owner.waitingList.addElement(this);
		this.owner.members.addElement(this);
		if (this.owner == null || this.owner.units.size() <= 0
				|| this.mode == 3) {
			return;
		}

		Unit2 nextPeol = null;
		Unit2 candidate = null;
		int i = 0;
		while (true) {
			if (i >= this.owner.units.size()) {
				nextPeol = candidate;
				break;
			}
			Unit2 unit = (Unit2) this.owner.units.elementAt(i);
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
			this.owner.members.addElement(nextPeol);
		}
	}

	/**
	 * With no candidate ranked yet (all null or -1), the newest Creature entry whose order kind is
	 * 0 is removed; at most one goes per call.
	 */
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
		if (count == 0 && this.actionQueue != null
				&& this.actionQueue.size > 0) {
			for (int i = this.actionQueue.size - 1; i >= 0; i--) {
				Creature command = (Creature) this.actionQueue.elements[i];
				if (command.order.kind == 0) {
					this.actionQueue.removeAt(i);
					return;
				}
			}
		}
	}

	/**
	 * Adds amount to cooldowns[index] for residents (mode 0) until it reaches 1000; at tier 3 or 4
	 * each gift threshold [level, flag] the new value reaches sets its flag. 990 + 30 is checked
	 * against the thresholds at 1020 and stored as 1000.
	 */
	private void addProgress(int index, int amount) {
		if (this.mode != 0 || index < 0
				|| this.cooldowns[index] >= 1000)
			return;
		this.cooldowns[index] = this.cooldowns[index] + amount;
		if ((this.tier == 4 || this.tier == 3) && this.mode == 0) {
			Gift gift = game.gifts[index];
			for (int j = 0; j < gift.thresholds.length; j++) {
				if (this.cooldowns[index] >= gift.thresholds[j][0]) {
					setFlag(gift.thresholds[j][1]);
				}
			}
		}
		if (this.cooldowns[index] >= 1000) {
			this.cooldowns[index] = 1000;
		}
	}

	/**
	 * Queues step 26: one more occupant on the tile's layer.
	 */
	private void queueEnter(int x, int y, int layer) {
		sendCommand(new int[] {26, x, y, layer});;
	}

    // Builds a route to the given tile and queues the movement towards it.
    private void startMove(int type, int unit, int col, int row) {
        try {
            // The current facility is let go before the new route is made.
            releaseJob();
            int[] here = game.toTile((int) posX, (int) posY);
            game.board.highlight = BitUtils.testBits(flags2, 8);
            MapTile tile = game.board.tiles[row][col];
            int x1 = -1;
            int y1 = -1;
            int x2 = -1;
            int y2 = -1;
            // Destinations in the unit's own district limit the search to its bounds; -1 leaves
            // the box open.
            if (tile.overlay != null && tile.overlay == owner) {
                x1 = owner.minX;
                y1 = owner.minY;
                x2 = owner.maxX;
                y2 = owner.maxY;
            }
            int[][][] paths = game.board.findPath(here[0], here[1], col, row, x1, y1, x2, y2);
            // A route is built only when none is left; otherwise the remaining route carries on.
            if (animation == null || animation.size == 0) {
                app.model.Unit targetUnit = null;
                if (unit >= 0) {
                    targetUnit = game.unitTypes[unit];
                }
                GameBoard board = game.board;
                MapTile dest = board.tiles[row][col];
                int[] step = paths[row][col];
                boolean unreachable = step[0] == Integer.MAX_VALUE;
                ObjectList route = new ObjectList();
                if (!unreachable) {
                    // Walk the path back from the destination, inserting the passages that have to be crossed.
                    for (; step != null && step[5] != -1; step = paths[step[5]][step[4]]) {
                        MapTile from = board.tiles[step[3]][step[2]];
                        MapTile to = board.tiles[step[5]][step[4]];
                        int fromRow = from.row;
                        int fromCol = from.col;
                        // firstSlotData and secondSlotData with [3] not -1 mark passages on a
                        // tile's vertical and horizontal edges; crossing one inserts that passage
                        // as a route entry of type 3 with its side, ahead of the later ones.
                        boolean fromVertical = from.firstSlotData != null && from.firstSlotData[3] != -1;
                        boolean fromHorizontal = from.secondSlotData != null && from.secondSlotData[3] != -1;
                        if (fromVertical && fromHorizontal) {
                            if (from.col - 1 == step[4]) {
                                route.insert(new Object[]{board.tiles[fromRow][fromCol - 1], new Integer(1), new Integer(3)}, 0);
                            } else if (from.row - 1 == step[5]) {
                                route.insert(new Object[]{board.tiles[fromRow - 1][fromCol], new Integer(2), new Integer(3)}, 0);
                            }
                        } else if (fromVertical) {
                            if (from.row - 1 == step[5]) {
                                route.insert(new Object[]{board.tiles[fromRow - 1][fromCol], new Integer(2), new Integer(3)}, 0);
                            }
                        } else if (fromHorizontal && from.col - 1 == step[4]) {
                            route.insert(new Object[]{board.tiles[fromRow][fromCol - 1], new Integer(1), new Integer(3)}, 0);
                        }
                        boolean toVertical = to.firstSlotData != null && to.firstSlotData[3] != -1;
                        boolean toHorizontal = to.secondSlotData != null && to.secondSlotData[3] != -1;
                        if (toVertical && toHorizontal) {
                            if (step[2] + 1 == to.col) {
                                route.insert(new Object[]{board.tiles[to.row][to.col], new Integer(3), new Integer(3)}, 0);
                            } else if (step[3] + 1 == to.row) {
                                route.insert(new Object[]{board.tiles[to.row][to.col], new Integer(0), new Integer(3)}, 0);
                            }
                        } else if (toVertical) {
                            if (from.row + 1 == to.row) {
                                route.insert(new Object[]{board.tiles[to.row][to.col], new Integer(0), new Integer(3)}, 0);
                            }
                        } else if (toHorizontal && from.col + 1 == to.col) {
                            route.insert(new Object[]{board.tiles[to.row][to.col], new Integer(3), new Integer(3)}, 0);
                        }
                    }
                    // For a destination inside a district, the unit type comes from the tile.
                    if (dest.overlay != null && (dest.overlay.tiles.indexOf(dest) != -1 || dest.overlay.frontierTargets.indexOf(dest) != -1)) {
                        targetUnit = game.unitTypes[dest.getUnitIndex()];
                    }
                    int direction = targetUnit != null ? targetUnit.direction : 0;
                    // The destination is the last entry, with the target type's direction and the
                    // requested move type.
                    route.add(new Object[]{board.tiles[row][col], new Integer(direction), new Integer(type)});
                }
                // An unreachable destination leaves an empty route, and cell becomes null.
                animation = route;
                if (animation != null && animation.size > 0) {
                    // The first entry becomes the current step: its tile, side (actionId and
                    // actionSlot) and type replace the arguments, so a passage on the way is
                    // walked to first and the rest stays in animation.
                    Object[] entry = (Object[]) animation.elements[0];
                    tile = (MapTile) entry[0];
                    animation.removeAt(0);
                    col = tile.col;
                    row = tile.row;
                    cell = tile;
                    actionId = (Integer) entry[1];
                    actionSlot = actionId;
                    type = (Integer) entry[2];
                    // At the last entry the target is the tile's front building, or its
                    // alternative for bit-31 types.
                    if (animation.size == 0) {
                        target = tile.getFrontBuilding();
                        if (targetIndex >= 0 && game.unitTypes[targetIndex].hasFlag(Integer.MIN_VALUE)) {
                            target = tile.getAltBuilding();
                        }
                        unit = tile.getUnitIndex();
                    }
                    // Passage and facility types 3, 0 and 1 use the item of the slot on the
                    // neighbouring side as the unit type.
                    if (type == 3 || type == 0 || type == 1) {
                        MapTile next = game.getNeighborTile(col, row, actionId);
                        int side = Game.sideOf(actionId);
                        if (side == 0 && next.rightSlot != null) {
                            unit = next.rightSlot.item.id;
                        } else if (side == 3 && next.leftSlot != null) {
                            unit = next.leftSlot.item.id;
                        }
                    }
                } else {
                    cell = null;
                }
            }
            // Facing on arrival: for other types the type's direction, else the tile's
            // (alternative) direction; with no unit type the direction last comes from; types 3, 0
            // and 1 turn 0 round to 2.
            facing = 0;
            int[] last = Game.findStep(paths, col, row);
            if (last != null) {
                if (type != 3 && type != 0 && type != 1) {
                    if (unit >= 0) {
                        if (game.unitTypes[unit].direction != -1) {
                            facing = game.unitTypes[unit].direction;
                        } else if (game.unitTypes[unit] != null && game.unitTypes[unit].hasFlag(Integer.MIN_VALUE)) {
                            facing = tile.getAltDirection();
                        } else {
                            facing = tile.getDirection();
                        }
                        if (game.unitTypes[unit].kind != 18 && game.unitTypes[unit].itemIndex == 1) {}
                    } else {
                        // last is the node findStep returns; its tile relative to the destination
                        // gives the facing: row above 0, row below 2, column left 3, column right
                        // 1, later tests winning.
                        if (last[3] == row - 1) {
                            facing = 0;
                        }
                        if (last[3] == row + 1) {
                            facing = 2;
                        }
                        if (last[2] == col - 1) {
                            facing = 3;
                        }
                        if (last[2] == col + 1) {
                            facing = 1;
                        }
                    }
                } else {
                    facing = (facing + 2) % 4;
                }
            }
            actionType = type;
            unitIndex = unit;
            // executeCommand reads the move's type and unit as agility and breedCount, step 11
            // its unit and slot as facilityId and side, and the unit is not yet in that spot's
            // line (queueIndex -1: step 11 gives it its place there)
            agility = type;
            breedCount = unit;
            facilityId = unit;
            side = actionSlot;
            queueIndex = -1;
            tileX = col;
            tileY = row;
            arrival = -1;
            // Already on the destination: unless checkArrival returns 0 or more, or the type is 2,
            // the command runs at once without walking.
            if (here[0] == col && here[1] == row) {
                if (game.checkArrival(col, row, unitIndex, actionId) < 0 && type != 2) {
                    resetAnimation();
                    arrival = 0;
                    handleEvent(0);
                    executeCommand();
                    return;
                }
            }
            // Otherwise the unit queues kind 0, a step-2 path when the search found a node before
            // the destination, and then step 11 to wait at the point.
            queueIdle(0);
            int[] point;
            if (last != null && last[4] != -1) {
                // Type 8 uses screen point 3 of the tile, types 2 and 9 with a facility its
                // computed point, and others point 1.
                if (type == 8) {
                    point = game.toScreen(col, row, 3);
                } else if (type != 2 && type != 9) {
                    point = game.toScreen(col, row, 1);
                } else if (unit != -1) {
                    point = computeTargetPoint(unit, col, row);
                } else {
                    point = game.toScreen(col, row, 1);
                }
                sendCommandAt(point, col, row);
            } else if (type == 8) {
                point = game.toScreen(col, row, 3);
            } else if (type != 2 && type != 9) {
                point = game.toScreen(col, row, 1);
            } else if (unit != -1) {
                point = computeTargetPoint(unit, col, row);
                sendCommandAt(point, col, row);
            } else {
                point = game.toScreen(col, row, 1);
            }
            // Tries -1: the unit waits in line without limit.
            sendCommand(new int[]{11, point[0], point[1], -1});
        } catch (Exception e) {
        }
    }

    /**
     * Adds the target type's morale bonus: terrainBonus plus 0 to terrainBonusRandom at random,
     * with a negative total counted as 0. Base 2 and random 3 give 2 to 5.
     */
    private void applyTerrainBonus(Unit building) {
        int bonus = 0;
        if (building != null) {
            app.model.Unit unit = building.getType();
            if (unit != null && (unit.terrainBonus != 0 || unit.terrainBonusRandom != 0)) {
                int total = unit.terrainBonus;
                if (unit.terrainBonusRandom > 0) {
                    total = (unit.terrainBonusRandom != 0 ? Game.random(unit.terrainBonusRandom + 1) : 0) + total;
                }
                if (total >= 0) {
                    bonus = total;
                }
                if (morale >= 0) {
                    addMorale2(bonus);
                } else {
                    reduceMorale(bonus);
                }
            }
        }
    }

    /**
     * Queues step 27: one occupant fewer on the tile's layer.
     */
    private void queueOrder(int i, int i2, int i3) {
        sendCommand(new int[]{27, i, i2, i3});
    }

    /**
     * Screen point where a unit stands to use facility type index on tile (col, row): the item's
     * level for the tile's direction plus a per-direction offset from item.rewards.
     */
    private static int[] computeTargetPoint(int index, int col, int row) {
        app.model.Unit unit = game.unitTypes[index];
        Item item = game.items[unit.itemIndex];
        MapTile tile = game.board.tiles[row][col];
        int direction = tile.getDirection();
        int[] point;
        if (unit != null && item.levels.length > 0) {
            if (unit.hasFlag(134217728)) {
                point = game.toScreen(col, row, item.levels[direction]);
                int[] slot = tile.getSlot(unit);
                // Multi-tile facilities (bit 27) take the offset for this tile's slot in the
                // footprint: rewards.length - size × slot[1] × 4 - (slot[0] + 1) × 4 + direction.
                // 16 entries, size 2, slot (1, 1) and direction 2 give 16 - 8 - 8 + 2 = 2.
                int rewardIndex = item.rewards.length - unit.getSize() * slot[1] * 4 - (slot[0] + 1) * 4 + direction;
                point[0] += item.rewards[rewardIndex][0];
                point[1] += item.rewards[rewardIndex][1];
            } else {
                point = game.toScreen(col, row, item.levels[direction]);
                point[0] += item.rewards[direction][0];
                point[1] += item.rewards[direction][1];
            }
        } else if (unit.kind == 10) {
            point = game.toScreen(col, row, 0);
        } else {
            point = game.toScreen(col, row, 1);
        }
        return point;
    }

    /**
     * Sends the unit somewhere free: off any district it heads to a nearby spawn slot, in one to a
     * random district tile with move type 1. z true clears the queue and sets kind 0 at once;
     * false queues kind 0 behind the running step.
     */
    private void moveToTarget(boolean z) {
        releaseJob();
        if (z) {
            resetAnimation();
        }
        if (currentAction != null) {
            currentAction.linked.remove(this);
        }
        releaseJob();
        currentAction = null;
        target = null;
        if (z) {
            handleEvent(0);
        } else {
            queueIdle(0);
        }
        int[] here = game.toTile((int) posX, (int) posY);
        MapTile tile = game.board.tiles[here[1]][here[0]];
        if (tile.overlay == null) {
            moveToNearestSlot(z);
        } else {
            MapTile chosen = (MapTile) tile.overlay.tiles.elementAt(Game.random(tile.overlay.tiles.size()));
            actionId = chosen.getInfo().direction;
            targetIndex = chosen.getInfo().index;
            startMove(1, chosen.getUnitIndex(), chosen.col, chosen.row);
        }
    }

    /**
     * Walks the unit, with move type 6, to a spawn point near it.
     */
    private void moveToNearestSlot(boolean z) {
        try {
            if (z) {
                resetAnimation();
            }
            if (currentAction != null) {
                currentAction.linked.remove(this);
            }
            releaseJob();
            currentAction = null;
            target = null;
            if (z) {
                handleEvent(0);
            } else {
                queueIdle(0);
            }
            int[] here = game.toTile((int) posX, (int) posY);
            int col = here[0];
            int row = here[1];
            Vector vector = new Vector<>();
            for (int i = 0; i < game.board.pathPoints.length; i++) {
                int[] spawn = game.board.pathPoints[i];
                int dx = spawn[0] - col;
                int dy = spawn[1] - row;
                vector.addElement(new int[]{spawn[0], spawn[1], dx * dx + dy * dy});
            }
            // Sort spawn points by squared distance.
            for (int i = 0; i < vector.size() - 1; i++) {
                for (int j = vector.size() - 1; j > i; j--) {
                    if (((int[]) vector.elementAt(j - 1))[2] > ((int[]) vector.elementAt(j))[2]) {
                        Object swap = vector.elementAt(j);
                        vector.setElementAt(vector.elementAt(j - 1), j);
                        vector.setElementAt(swap, j - 1);
                    }
                }
            }
            // An outing in progress picks, by its type, the emote played on the way.
            if (festivalIndex != -1) {
                Festival festival = game.festivals[festivalIndex];
                if (festival.type == 0) {
                    queueAnimation(30);
                } else if (festival.type == 1) {
                    queueAnimation(32);
                } else if (festival.type == 2) {
                    queueAnimation(31);
                } else if (festival.type == 3) {
                    queueAnimation(33);
                } else if (festival.type == 4) {
                    queueAnimation(34);
                }
            }
            // The spawn slot is one of the four nearest points, or of all of them when fewer
            // exist. Any exception in this method drops the orders and returns the unit to kind 0.
            int[] chosen = (int[]) vector.elementAt(Game.random(Game.min(4, vector.size())));
            MapTile tile = game.board.tiles[chosen[1]][chosen[0]];
            actionId = tile.getInfo().direction;
            startMove(6, tile.getUnitIndex(), tile.col, tile.row);
        } catch (Exception e) {
            abandonCommand();
        }
    }

    /**
     * Queues step 4, which sets kind i when reached; queueIdle(0) returns the unit to kind 0.
     */
    private void queueIdle(int i) {
        sendCommand(new int[]{4, i});
    }

    /**
     * Queues a step-6 wait of i frames with the frame held at 0.
     */
    private void setMode(int i) {
        orderToggle(i, true);
    }

    /**
     * Queues step 3: face direction i.
     */
    private void face(int i) {
        sendCommand(new int[]{3, i});
    }

    /**
     * Queues step 8: emote i for 20.
     */
    private void queueAnimation(int i) {
        sendCommand(new int[]{8, i, 20});
    }

    /**
     * Queues step 17: clear bits i of flags2.
     */
    private void queueClearFlag(int i) {
        sendCommand(new int[]{17, i});
    }

    /**
     * Starts a pending change of amount for whatever actionType already holds, and sets timer to
     * 5.
     */
    private void startCooldown(int amount) {
        this.timer = 5;
        this.actionAmount = amount;
        this.actionPending = 1;
    }

    /**
     * Raises morale within 0..50: 48 + 5 gives 50.
     */
    private int addMorale2(int i) {
        this.morale = Game.clamp(this.morale + i, 0, 50);
        return this.morale;
    }

    private int reduceMorale(int i) {
        this.morale = Game.clamp(this.morale - i, 0, 50);
        return this.morale;
    }

    /**
     * Sums getDefenseBonus over the primary, secondary, tertiary, quaternary and extra A slots (-1
     * means empty), capped at 999; getPopulationBonus adds it.
     */
    public final int getTotalDefense() {
        int i = 0;
        if (this.primarySlot != -1) {
            i = game.equipment[this.primarySlot].getDefenseBonus() + 0;
        }
        if (this.secondarySlot != -1) {
            i += game.equipment[this.secondarySlot].getDefenseBonus();
        }
        if (this.tertiarySlot != -1) {
            i += game.equipment[this.tertiarySlot].getDefenseBonus();
        }
        if (this.quaternarySlot != -1) {
            i += game.equipment[this.quaternarySlot].getDefenseBonus();
        }
        if (this.extraSlotA != -1) {
            i += game.equipment[this.extraSlotA].getDefenseBonus();
        }
        if (i > 999) {
            return 999;
        }
        return i;
    }

    public final int getDefenseValue() {
        return getBuildCount(true);
    }

    /**
     * Same sum over getHealthBonus, capped at 999; getStatTotal adds it.
     */
    public final int getTotalHealth() {
        int i = 0;
        if (this.primarySlot != -1) {
            i = game.equipment[this.primarySlot].getHealthBonus() + 0;
        }
        if (this.secondarySlot != -1) {
            i += game.equipment[this.secondarySlot].getHealthBonus();
        }
        if (this.tertiarySlot != -1) {
            i += game.equipment[this.tertiarySlot].getHealthBonus();
        }
        if (this.quaternarySlot != -1) {
            i += game.equipment[this.quaternarySlot].getHealthBonus();
        }
        if (this.extraSlotA != -1) {
            i += game.equipment[this.extraSlotA].getHealthBonus();
        }
        if (i > 999) {
            return 999;
        }
        return i;
    }

    /**
     * Ages a resident one year: drops finished Creature entries, raises unitType, recomputes tier
     * and runs the effects of a new tier. Returns the new unitType; units outside mode 0 just
     * return it.
     */
    public final int advanceTurnPhase() {
        int result;
        if (this.mode != 0) {
            result = this.unitType;
        } else {
            // Entries with a status other than 0 go, except the one the selected player holds.
            for (int size = this.actionQueue.size - 1; size >= 0; size--) {
                Creature player = (Creature) this.actionQueue.elements[size];
                if (player.info.status != 0 && (game.selectedPlayer == null || game.selectedPlayer.player != player)) {
                    this.actionQueue.removeAt(size);
                }
            }
            int previous = NpcRecord.getAgeIndex(this.unitType);
            this.unitType++;
            this.tier = NpcRecord.getAgeIndex(this.unitType);
            // Bit 4 (value 16) holds the unit back once at a tier change: it fires event 234,
            // unitType ends one below where it started, and the bit is cleared. From 12 it goes to
            // 13 and then 11.
            if (previous != this.tier && BitUtils.testBits(this.flags2, 16)) {
                game.fireEvent(234, null, new int[]{this.uid});
                this.unitType -= 2;
                this.tier = NpcRecord.getAgeIndex(this.unitType);
                previous = this.tier;
                this.flags2 = BitUtils.andNot(this.flags2, 16);
            }
            // A new tier refreshes era and panel height, then: tier 2 gets job 4; tier 3 job 8,
            // event 166 once and event 0 with the unit's appearance values; tier 4 retires and
            // either starts moving out with a spouse or gets candidates; tier 5 takes job 9 and
            // drops its candidates.
            if (previous != this.tier) {
                this.era = NpcRecord.ageCodes[this.tier];
                this.panelHeight = NpcRecord.getGenderOffset(this.era, this.tier);
                int flag = this.flag;
                int valueA = this.valueA;
                int attackPower = this.attackPower;
                int valueB = this.valueB;
                int defensePower = this.defensePower;
                int speed = this.speed;
                int extraValueA = this.extraValueA;
                int extraValueB = this.extraValueB;
                if (this.tier == 2) {
                    setActive(false);
                    setStance(4);
                    this.attackResult = game.findAttackResult(getPower(), getAttack(true), getStatTotal(true), getBuildCount(true)).x;
                    if (this.quality == 9 || this.quality == 8) {
                        clearJob();
                        handleEvent(0);
                    }
                } else if (this.tier == 3) {
                    setActive(false);
                    setStance(8);
                    if (!game.hasEvent(166)) {
                        game.fireEvent(166, game.nameOf(this.owner) + "\t" + getAge(), null);
                    }
                    if (this.mode == 0) {
                        game.fireEvent(0, null, new int[]{this.uid, flag, valueA, attackPower, valueB, defensePower, speed, extraValueA, extraValueB});
                    }
                } else if (this.tier == 4) {
                    onRetire(false);
                    // A resident with a spouse at tier 4 starts moving out: bits 18, 28 and 19,
                    // the waiting list, state 28 and a 40-frame effect.
                    if (this.mode == 0 && this.partner != null) {
                        this.flags2 = BitUtils.or(this.flags2, 262144);
                        this.flags2 = BitUtils.or(this.flags2, 268435456);
                        if (this.owner != null) {
                            registerPending();
                        }
                        this.state = 28;
                        this.dirTimer = 40;
                        this.effectTimer = 0;
                        this.flags2 = BitUtils.or(this.flags2, 524288);
                    } else {
                        initPartners();
                    }
                } else if (this.tier == 5) {
                    setStance(9);
                    setActive(false);
                    for (int size = this.actionQueue.size - 1; size >= 0; size--) {
                        if (((Creature) this.actionQueue.elements[size]).info.status == 0) {
                            this.actionQueue.removeAt(size);
                        }
                    }
                    // Each candidate is detached, and any unit it stands for drops this unit from
                    // its own candidate slots.
                    if (this.children != null) {
                        for (int i = 0; i < this.children.length; i++) {
                            if (this.children[i] != null) {
                                game.detach(this.children[i]);
                                Unit2 other = game.findById(this.children[i].uid);
                                if (other != null && other.children != null) {
                                    for (int j = 0; j < other.children.length; j++) {
                                        if (other.children[j] != null && other.children[j].uid == this.uid) {
                                            other.children[j] = null;
                                        }
                                    }
                                }
                            }
                        }
                        this.children = new Unit3[0];
                    }
                    if (!game.hasEvent(207)) {
                        game.fireEvent(207, null, null);
                    }
                }
            } else if (this.tier != 2) {
                if (this.tier == 4) {
                    if (this.children == null || this.children.length == 0) {
                        initPartners();
                    }
                } else if (this.tier == 5 && this.unitType >= NpcRecord.ageThresholds[5] + 3) {
                    this.flags2 = BitUtils.or(this.flags2, 262144);
                    this.flags2 = BitUtils.or(this.flags2, 268435456);
                    if (this.owner != null) {
                        registerPending();
                    }
                    this.state = 28;
                    this.dirTimer = 40;
                    this.effectTimer = 0;
                }
            }
            result = this.unitType;
        }
        return result;
    }

    /**
     * Turns the unit back into a tier-1 child: the first template's equipment slots, values
     * recomputed for that era, and job 3.
     */
    public final void resetToTemplate() {
        if (this.currentAction != null) {
            this.currentAction.linked.remove(this);
            this.currentAction = null;
        }
        this.tier = 1;
        this.era = NpcRecord.ageCodes[this.tier];
        this.panelHeight = NpcRecord.getGenderOffset(this.era, this.tier);
        NpcRecord template = (NpcRecord) game.getTemplates().firstElement();
        this.extraSlotA = template.extraSlotA;
        this.tertiarySlot = template.tertiarySlot;
        this.quaternarySlot = template.quaternarySlot;
        this.extraSlotB = template.extraSlotB;
        this.primarySlot = template.primarySlot;
        this.secondarySlot = template.secondarySlot;
        this.flag = template.flag;
        this.valueA = game.computeValueA(this.extraSlotA, this.era);
        this.attackPower = game.computeAttackPower(this.tertiarySlot, this.era);
        this.valueB = game.computeValueB(this.tertiarySlot, this.era);
        this.defensePower = game.computeDefensePower(this.quaternarySlot, this.era);
        this.speed = game.computeSpeed(this.extraSlotB, this.era);
        this.extraValueA = game.computeExtraValueA(this.primarySlot, this.era);
        this.extraValueB = game.computeExtraValueB(this.secondarySlot, this.era);
        setStance(3);
    }

    /**
     * Makes a child of this unit and its spouse (leader, which must be set): a random character
     * and category, a name unique in the district if three tries allow, stats averaged from both
     * parents and pushed away from their mean, and summed skills. The child joins the district in
     * kind 9 with bit 8 set.
     */
    public final Unit2 breed()
    {
        Unit2 baby;
        Unit2 mama;
        Unit2 papa;
        final int atk;
        final int def;
        final int rng;
        final int spd;
        int avgAtk;
        int avgDef;
        int avgRng;
        int avgSpd;
        int attempt;
        int x;
        int roll;

        Vector v = game.getNpcRecords();
        x = Game.random(v.size());
        baby = new Unit2(0, ((NpcRecord) v.elementAt(x)).characterId);
        
        baby.category = Game.random(2);
        attempt = 0;
        // Up to three names are tried; the third is kept even if another member has it.
        while (attempt < 3)
        {
            baby.name = baby.getData().getEntry(baby.category);
            x = 1;
            if (owner != null)
                for (int i = 0; i < owner.units.size(); i += 1)
                    if (owner.units.elementAt(i) != baby &&
                        ((Unit2) owner.units.elementAt(i)).name.equals(baby.name))
                    {
                        x = 0;
                        break;
                    }
            if (x != 0)
                break;
            attempt += 1;
        }
        
        baby.prefix = this.prefix;

        // The category-0 parent becomes dam and the other follower.
        if (this.category == 0)
        {
            mama = this;
            papa = this.leader;
        }
        else
        {
            mama = this.leader;
            papa = this;
        }
        baby.dam = mama;
        baby.follower = papa;
        
        // Base stats are the parents' plain values averaged: attack 100 and 120 give 110.
        atk = mama.getAttack(false) + papa.getAttack(false);
        def = mama.getBuildCount(false) + papa.getBuildCount(false);
        rng = mama.getPopulationBonus(false) + papa.getPopulationBonus(false);
        spd = mama.getStatTotal(false) + papa.getStatTotal(false);
        avgAtk = atk / 2;
        avgDef = def / 2;
        avgRng = rng / 2;
        avgSpd = spd / 2;
        baby.baseAttack = avgAtk;
        baby.baseDefense = avgDef;
        baby.baseRange = avgRng;
        baby.baseSpeed = avgSpd;

        // each stat drifts further away from the mean of the four
        x = (baby.baseAttack + baby.baseDefense + baby.baseRange + baby.baseSpeed) / 4;
        // Above the mean a stat becomes 110 to 129 % of itself (at most 999), below it 80 to 99 %
        // (at least 1); at the mean it stays. Attack 110 over a mean of 100 with roll 5 gives 115
        // × 110 / 100 = 126.
        roll = Game.random(20);
        if (baby.baseAttack > x)
            baby.baseAttack = Game.min((110 + roll) * baby.baseAttack / 100, 999);
        else if (baby.baseAttack < x)
            baby.baseAttack = Game.max((80 + roll) * baby.baseAttack / 100, 1);
        roll = Game.random(20);
        if (baby.baseDefense > x)
            baby.baseDefense = Game.min((110 + roll) * baby.baseDefense / 100, 999);
        else if (baby.baseDefense < x)
            baby.baseDefense = Game.max((80 + roll) * baby.baseDefense / 100, 1);
        roll = Game.random(20);
        if (baby.baseRange > x)
            baby.baseRange = Game.min((110 + roll) * baby.baseRange / 100, 999);
        else if (baby.baseRange < x)
            baby.baseRange = Game.max((80 + roll) * baby.baseRange / 100, 1);
        roll = Game.random(20);
        if (baby.baseSpeed > x)
            baby.baseSpeed = Game.min((110 + roll) * baby.baseSpeed / 100, 999);
        else if (baby.baseSpeed < x)
            baby.baseSpeed = Game.max((80 + roll) * baby.baseSpeed / 100, 1);

        // Each entry is the sum of both parents' unlocked values, capped at 900, and stays -1
        // when both are locked. Both parents' arrays must be at least as long as the child's.
        for (int i = 0; i < baby.cooldowns.length; i += 1)
        {
            if (mama.cooldowns[i] != -1 || papa.cooldowns[i] != -1)
                baby.cooldowns[i] = Game.max(mama.cooldowns[i], 0) + Game.max(papa.cooldowns[i], 0);

            if (baby.cooldowns[i] > 900)
                baby.cooldowns[i] = 900;
        }

        // attachTo also stamps the join date.
        baby.attachTo(this.owner);
        
        game.units.addElement(baby);
        baby.handleEvent(9);
        baby.refreshPosition();
        // The child starts with bit 512 clear and bit 8 set.
        baby.flags2 = BitUtils.andNot(baby.flags2, 512);
        baby.flags2 = BitUtils.or(baby.flags2, 8);
        
        // children2 grows by one, and the same array goes to the spouse, so both list the child.
        Vector c2 = new Vector();
        for (int i = 0; i < this.children2.length; i += 1)
            c2.addElement(this.children2[i]);
        this.children2 = new Unit2[c2.size() + 1];
        for (int i = 0; i < c2.size(); i += 1)
            this.children2[i] = (Unit2) c2.elementAt(i);
        this.children2[this.children2.length - 1] = baby;
        this.leader.children2 = this.children2;

        // Event 167 fires when the couple's second child is born.
        game.fireEvent(164, String.valueOf(game.registerUnit(owner)), null);
        game.fireEvent(2, null, new int[] { baby.uid });
        if (this.children2.length == 2)
            game.fireEvent(167, null, null);

        return baby;
    }

    public final int getAge()
    {
        // Counts inclusively from the move-in year. With values[0] at 10 and joinDate0 at 7 the
        // count is 4.
        return game.settings.values[0] - this.joinDate0 + 1;
    }

    /**
     * Number of unlocked skills, the entries not -1.
     */
    public final int countTraits()
    {
        int sum = 0;

        for (int i = 0; i < cooldowns.length; i += 1)
        {
            if (cooldowns[i] != -1)
                sum += 1;
        }

        return sum;
    }

    /**
     * Job base power plus the amount of every flag record the unit has; getShop returns null when
     * homeIndex is -1, so a job must be set.
     */
    public final int getPower()
    {
        int power = getShop().getBasePower();

        for (int i = 0; i < game.flagRecords.length; i += 1)
        {
            if (hasFlag(i))
                power += game.flagRecords[i].amount;
        }

        return power;
    }

    /**
     * baseAttack, plus getEquipDefense when calc is true, capped at 999.
     */
    public final int getAttack(boolean calc)
    {
        final int result = 999;
        int attack = this.baseAttack;
        if (calc)
            attack += getEquipDefense();
        return attack <= result ? attack : result;
    }

    /**
     * Turns the saved indices and [kind, id] pairs back into object references. The buildings,
     * units and highlights must already be loaded. This can run only once per load, because
     * pendingLinks is nulled at the end and a second call would fail on it.
     */
    public final void restoreLinks()
    {
        // References are cleared first, so none from before the load survive.
        currentAction = null;
        target = null;
        partner = null;
        owner = null;
        if (savedActionIndex != -1)
        {
            currentAction = (Unit) game.world.placedItems.elementAt(savedActionIndex);
            // An era-3 unit is added back to its facility's visitors; the check prevents a second
            // entry.
            if (era == 3
                && currentAction != null
                && !currentAction.linked.contains(this))
                currentAction.linked.add(this);
        }
        if (savedTargetIndex != -1)
            target = (Unit) game.world.placedItems.elementAt(savedTargetIndex);
        if (savedAssistantIndex != -1)
            partner = (Unit2) game.units.elementAt(savedAssistantIndex);
        if (savedOwnerIndex != -1)
            owner = (District) game.highlights.elementAt(savedOwnerIndex);

        Vector child = new Vector();
        Vector blabla = new Vector();
        // Link kinds: 0 spouse, 1 and 2 parents, 3 bred children, 4 candidates (a Unit3, else a
        // Unit2 with that uid). A uid no unit has leaves the link null or unlisted.
        for (int i = 0; i < pendingLinks.size; i += 1)
        {
            int[] data = (int[]) pendingLinks.elements[i];
            int kt = data[0];
            int id = data[1];
            if (kt == 0)
                leader = game.getUnit(id);
            else if (kt == 1)
                dam = game.getUnit3(id);
            else if (kt == 2)
                follower = game.getUnit3(id);
            else if (kt == 3)
            {
                Unit2 u = game.getUnit(id);
                if(u != null)
                    blabla.addElement(u);
            }
            else if (kt == 4)
            {
                Unit3 b = game.getUnit3(id);
                if (b == null)
                    b = game.getUnit(id);
                if(b != null)
                    child.addElement(b);
            }
        }

        // Candidate slots are made three long here, filled in saved order, with null beyond.
        children = new Unit3[3];
        for(int i = 0; i < children.length; i ++)
            children[i] = null;
        for (int i = 0; i < child.size(); i += 1)
        {
            Unit3 u = (Unit3) child.elementAt(i);
            children[i] = u;
        }

        children2 = new Unit2[blabla.size()];
        for (int i = 0; i < blabla.size(); i += 1)
        {
            Unit2 u = (Unit2) blabla.elementAt(i);
            children2[i] = u;
        }

        // For saves with settings value 39 below 3 and an outing chosen, homeIndex is set from the
        // candidates: price 1 takes the first slot whose rank is -1, price 2 the first ranked slot
        // from a random start.
        if (game.settings.values[39] < 3
            && actionId != -1)
        {
            Festival fe = game.festivals[actionId];

            if(fe.price == 1)
            {
                for (int i = 0; i < children.length; i += 1)
                {
                    if (children[i] != null && children[i].rank == -1)
                    {
                        homeIndex = i;
                        break;
                    }
                }
            }
            else if(fe.price == 2)
            {
                // start at a random slot and walk round the slots once
                int x = Game.random(3);
                for(int i = 0; i < children.length; i ++)
                {
                    if (children[x] != null && children[x].rank != -1)
                    {
                        homeIndex = x;
                        break;
                    }
                    x = (x + 1 + children.length) % children.length;
                }
            }
        }

        // A tier-4 resident whose first two slots are empty gets fresh candidates, as
        // refreshFamily does.
        if(this.mode == 0 && this.tier == 4 && this.children.length > 0)
        {
            boolean changed = false;
            for(int i = 0; i < this.children.length; i ++)
            {
                if(i >= 2)
                {
                    break;
                }
                if(this.children[i] != null)
                {
                    changed = true;
                    break;
                }
            }
            if(!changed)
            {
                this.children = new Unit3[0];
                this.initPartners();
            }
        }

        pendingLinks.clear();
        pendingLinks = null;
    }

    /**
     * Switches the activity to kind fe and resets what goes with it: group to 0, and timer for
     * kinds 4, 7, 8, 9 and 19. Kind 9 also empties the queue, kind 8 starts facility work, and
     * kind 15 ends an outing.
     */
    public final void handleEvent(int fe)
    {
        this.group = 0;
        
        // A unit that cannot be targeted is snapped to the point clampToMap gives for its tile.
        if (!this.canBeTargeted())
        {
            int[] tile = game.getTileCoords((int) this.posX, (int) this.posY);
            int[] pos = game.clampToMap(tile[0], tile[1]);
            this.posX = pos[0];
            this.posY = pos[1];
        }

        if (fe == 7 || fe == 8
            || fe == 9
            || fe == 4
            || fe == 19)
            this.timer = 0;
            
        if(fe == 9)
            this.resetAnimation();

        // A resident starting kind 8 with bit 6 clear sets bit 6, faces 0, waits 24 frames without
        // holding the frame and then switches to kind 9, and the facility type gains experience;
        // currentAction must be set.
        if (fe == 8 && this.mode == 0 && !BitUtils.testBits(this.flags2, 64))
        {
            Unit b = game.world.objectMarkerAt(this.currentAction.column, this.currentAction.row);
            if (b == null)
                b = this.currentAction;

            this.flags2 |= 0x40;

            this.facing = 0;
            this.orderToggle(24, false);
            this.queueIdle(9);
            b.getType().gainExp();
        }

        // A retired unit in kind 8 only gives the facility experience.
        if (fe == 8 && this.mode == 3)
        {
            Unit b = game.world.objectMarkerAt(this.currentAction.column, this.currentAction.row);
            if (b == null)
                b = this.currentAction;

            b.getType().gainExp();
        }

        this.kind = fe;
            
        // The first kind 9 without a target fires event 194.
        if (fe == 9 && this.target == null
            && !game.hasEvent(194))
            game.fireEvent(194, null, null);

        if (this.kind == 15)
        {
            if (this.actionId != -1)
            {
                Festival act = game.festivals[this.actionId];
                if (act.price == 0)
                {
                    // practising raises the job's experience, and its level past each threshold
                    Building job = game.buildings[this.jobIndex];
                    // The modulo wraps the counter to 0 at the int limit instead of letting it go
                    // negative.
                    job.exp = (job.exp + 1) % Integer.MAX_VALUE;
                    int jobLevel = 1;
                    // Level is one plus the thresholds reached: thresholds 10, 30 and 60 with exp
                    // 30 give level 3. A change shows a message and fires event 5, or event 6 at
                    // level 10, plus event 206 once.
                    for (int i = 0; i < job.thresholds.length && job.exp >= job.thresholds[i]; i += 1)
                        jobLevel += 1;
                    if (jobLevel != job.level)
                    {
                        String message = StringUtil.format("\u804c\u4e1a<co=FFFF00>\u300e<0>\u300f</co>\u7684Lv<1>\u6700\u591a",
                            job.name + "\t" + jobLevel);
                        Building.game.showMessage(message);
                        if (jobLevel != 10)
                            Building.game.fireEvent(5, job.name + "\t" + jobLevel, null);
                        else
                            Building.game.fireEvent(6, job.name, null);
                        if (!Building.game.hasEvent(206))
                            Building.game.fireEvent(206, null, null);
                    }
                    job.level = jobLevel;
                }
            }

            // If this unit is the selection, the selection gets event 7 and bit 26 is cleared.
            if(game.selection != null && game.selection.unit == this)
            {
                game.selection.dispatch(7);

                this.flags2 = BitUtils.andNot(this.flags2, 67108864);
            }

            // Kind 15 also leaves its facility and target.
            this.clearTargets();
            if (this.target != null)
            {
                this.target.linked.remove(this);
                this.target = null;
            }
        }
    }

    /**
     * Fills frameData[0] for drawing: screen position from the smoothed position, depth from the
     * tile, sprite and frame from facing and kind, and the body anchor. offsetX and offsetY shift
     * to the screen; tileIdxX and tileIdxY are the tile the depth is counted from.
     */
    public final void updateSprite(int offsetX, int offsetY, int tileIdxX, int tileIdxY)
    {
        try
        {
            final boolean underwater = BitUtils.testBits(this.flags2, 536870912);

            // averageX and averageY smooth the position over the last two recorded frames.
            final int x = this.averageX();
            final int y = this.averageY();

            // frameData[0]: [2] draw depth, [3] sprite, [4] frame, [5] and [6] screen position
            int[] data = frameData[0];
            data[1] = -1;
            data[0] = 1;
            data[5] = x + offsetX;
            data[6] = y + offsetY - this.level2;

            MapTile tile = game.world.findSquare(this.posX, this.posY);
            // Off the map nothing is filled, and buildCount records that.
            if (tile == null) {
                buildCount = 0;
                return;
            }
            
            if (tile.hasCenterFlag(2))
                data[2] = y + offsetY + 3;    
            else
                data[2] = tile.screenY + 10 + (y - tile.screenY) / 2 + offsetY;

            // Depth grows by 120 per row, 40 per column and with the sub-tile distance, capped at
            // 39: column 1, row 0 and distance 5 from the first tile give 160 + 80 + 30 = 270.
            int dist = Game.tileDistance(x, y) - Game.tileDistance(tile.screenX, tile.screenY);
            data[2] = ((tile.col - tileIdxX) * 3 + 1) * 40
                + ((tile.row - tileIdxY) * 3 + 2) * 40
                + ((dist + 10) * 2 >= 40 ? 39 : (dist + 10) * 2)
                + (tile.row - tileIdxY) * 120;

            // The default sprite is facing + 0, or facing + 164 while bit 29 is set.
            data[3] = facing + 0;
            if (underwater)
                data[3] = facing + 164;
            data[4] = this.group;

            if(tile.centerSlot != null && this.tileX != -1)
            {
                int buildX = tile.col;
                int buildY = tile.row;
                if(tile.centerSlot.index != -1)
                    buildX = tile.centerSlot.index;
                if(tile.centerSlot.turn != -1)
                    buildY = tile.centerSlot.turn;

                if(game.world.tiles[buildY][buildX] != null)
                {
                    app.model.Unit u = game.world.tiles[buildY][buildX].getType();
                    // Inside a 2 by 2 building of type 145, 250, 146 or 143, a unit within its
                    // footprint takes the depth of the building's anchor tile with the full 39.
                    if(u != null
                        && u.columns * u.rows == 4
                        && game.world.tiles[this.tileY][this.tileX] == game.world.tiles[buildY][buildX]
                        && (u.id == 145
                            || u.id == 250
                            || u.id == 146
                            || u.id == 143))
                    {
                        int[] c = game.getTileCoords((int)this.posX, (int)this.posY);
                        if(c[0] >= buildX - 1 && c[1] >= buildY - 1
                            && c[0] <= buildX && c[1] <= buildY)
                        {
                            data[2] = ((buildX - tileIdxX) * 3 + 1) * 40
                                + ((buildY - tileIdxY) * 3 + 2) * 40
                                + 39
                                + (buildY - tileIdxY) * 120;
                        }
                    }
                }
            }

            if(this.spriteOverride != -1)
            {
                data[3] = this.spriteOverride;
            }
            else
            {
                // bk starts at facing; each kind adds its base sprite to it.
                int bk = facing;

                if(kind == 6)
                {
                    data[3] = 7;
                }
                else if(kind == 8)
                {
                    // Kind 8: a retired unit uses sprite 13; eras 1 and 5 use 13 or 14 shifted by
                    // the facility's status; others 31 with the frame counter. A facility type
                    // without attribute 8 hides the unit.
                    data[4] = 0;

                    if(this.mode == 3)
                    {
                        data[3] = 13;
                    }
                    else if(this.era == 1 || this.era == 5)
                    {
                        if(this.currentAction != null && this.currentAction.getStatus() == 0)
                        {
                            data[3] = 13;
                            data[6] -= 9;
                            data[5] -= 5;
                        }
                        else
                        {
                            data[3] = 14;
                            data[6] -= 9;
                            data[5] += 5;
                        }
                    }
                    else
                    {
                        data[3] = 31;
                        data[4] = group;
                    }

                    if(this.currentAction != null)
                    {
                        app.model.Unit u = this.currentAction.getType();
                        if(u != null && !u.hasAttribute(8))
                        {
                            data[3] = -1;
                        }
                    }
                }
                else if(kind == 23)
                {
                    // Kind 23 uses facing + 12.
                    bk = bk + 12;
                    data[3] = bk;
                }
                else if(kind == 22)
                {
                    // Kind 22 uses facing + 12, or + 168 and + 172 at a tile with a center slot,
                    // depending on whether the slot has an index.
                    data[3] = bk + 12;

                    if(tileX != -1)
                    {
                        if(game.world.tiles[this.tileY][this.tileX].centerSlot != null)
                        {
                            if(game.world.tiles[this.tileY][this.tileX].centerSlot.index == -1)
                                bk += 168;
                            else
                                bk += 172;
                            data[3] = bk;
                        }
                    }
                }
                else if(kind == 7 && this.target != null)
                {
                    // Kind 7 with a target: the sprite comes from the unit's animation record,
                    // frameOffset plus facing, with the facing replaced for some variants while
                    // the target's status is 3.
                    app.model.Unit u = null;
                    if(this.target != null)
                        u = this.target.getType();

                    int animCt = 1;
                    if (this.equipIndex == -1)
                        animCt = 1;
                    else if (game.animations[this.equipIndex] == null)
                        animCt = 1;
                    else
                        animCt = game.animations[this.equipIndex].frameCount;
                    if(animCt == 0)
                        animCt = 1;

                    data[4] = group / animCt;
                    data[3] = bk + 20;
                    if(underwater)
                        data[3] = facing + 160;
                    data[4] = 0;

                    if (this.equipIndex != -1)
                    {
                        if (game.animations[this.equipIndex] == null)
                        {
                            data[3] = facing + 0;
                            if (underwater)
                                data[3] = facing + 164;
                        }
                        else
                        {
                            if(u != null)
                            {
                                if(u.variant == 8
                                    && this.target.getStatus() == 3)
                                    bk = 2;
                                else if(u.variant == 6
                                    && this.target.getStatus() == 3)
                                    bk = 0;
                                else if(u.variant == 11
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 42
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 58
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 45
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 57
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 56
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 15
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                            }

                            data[3] = bk + game.animations[this.equipIndex].frameOffset;

                            // Sprites 100 to 140 run at half speed, with frames past 3 folded into
                            // 4 to 11: frameCount 12 and timer 18 give 9, then 9 % 8 + 4 = 5.
                            // Other sprites step every 8 ticks.
                            if (data[3] >= 100 && data[3] <= 140
                                && game.animations[this.equipIndex].frameCount != 0)
                            {
                                int frame = (timer / 2) % game.animations[this.equipIndex].frameCount;
                                if (frame >= 4)
                                    frame = frame % 8 + 4;
                                data[4] = frame;
                            }
                            else
                                data[4] = timer / 8;

                            // Sprites 32 to 35 follow the target's status and, in the animation's
                            // last 8 ticks, count down to the sprite's last frame.
                            if (data[3] >= 32 && data[3] <= 35)
                            {
                                data[3] = game.animations[this.equipIndex].frameOffset + this.target.getStatus();
                                if (timer >=
                                    game.animations[this.equipIndex].frameLength - 8)
                                    data[4] = game.sprites.frames[data[3]].frameCount()
                                        - (game.animations[this.equipIndex].frameLength - timer);
                                else if (timer >= game.sprites.frames[data[3]].frameCount() - 8)
                                    data[4] = game.sprites.frames[data[3]].frameCount() - 9;
                            }
                        }
                    }

                    // Some target types shift the depth: type 141 by -10; variants 41, 65, 28 and
                    // 22 by 30 in some statuses; 38 by 300 or 40; 49 by 15; 12 by 20. Variant 2
                    // also takes sprite 104 + (status + 2) % 4.
                    if(u != null)
                    {
                        if (u.id == 141)
                            data[2] -= 10;
                        else if (u.variant == 41
                            || u.variant == 65
                            || u.variant == 28
                            || u.variant == 22)
                        {
                            if (this.target.getStatus() == 2)
                                data[2] += 30;
                            else if(u.variant == 22
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                            else if(u.variant == 65
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                            else if(u.variant == 41
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                        }
                        else if (u.variant == 38)
                        {
                            if (this.target.getStatus() == 0)
                                data[2] += 300;
                            else
                                data[2] += 40;
                        }
                        else if (u.variant == 49)
                        {
                            data[2] += 15;
                        }
                        else if(u.variant == 12)
                        {
                            if(this.target.getStatus() == 1)
                                data[2] += 20;
                        }
                        else if(u.variant == 2)
                        {
                            data[3] = 104 + (this.target.getStatus() + 2) % 4;
                            if(u.id == 130
                                && this.target.getStatus() == 2)
                                data[2] += 20;
                            if(this.target.getStatus() == 1)
                                data[2] += 20;
                        }
                    }

                    if(this.mode == 3)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }

                    if(u != null && !u.hasAttribute(8))
                    {
                        data[3] = -1;
                    }
                }
                else if(kind == 4)
                {
                    // Kind 4 uses facing + 16 for frames 5 to 14, otherwise facing + 20.
                    if(5 <= group && group < 15)
                        data[3] = bk + 16;
                    else
                        data[3] = bk + 20;
                }
                else if(kind == 9)
                {
                    // Kind 9: retired units and era 4 stand at facing + 12 and era 3 keeps the
                    // default; with a running facility the unit is drawn on the facility's tile
                    // with sprite 5 (24 at status 3), frame 6 and 40 less depth, otherwise on its
                    // own tile with frame 7.
                    if(this.mode == 3)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }
                    else if (this.era == 3)
                    {

                    }
                    else if (this.era == 4)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }
                    else if(this.currentAction != null && this.currentAction.animating)
                    {
                        MapTile t = game.world.tiles[this.currentAction.row][this.currentAction.column];
                        if(t == null)
                        {
                            data[3] = facing + 0;
                        }
                        else
                        {
                            data[5] = t.screenX + offsetX;
                            data[6] = t.screenY + offsetY;
                            data[3] = 5;
                            if(this.currentAction.getStatus() == 3)
                                data[3] = 24;
                            data[4] = 6;
                            data[2] = data[2] - 40;
                        }
                    }
                    else
                    {
                        data[5] = tile.screenX + offsetX;
                        data[6] = tile.screenY + offsetY;
                        data[3] = 5;
                        data[4] = 7;
                        data[2] = data[2];
                    }
                }
                else if(kind == 19)
                {
                    // Kind 19 stands at facing + 12.
                    data[3] = bk + 12;
                    data[4] = 0;
                }
                else if(kind != 16 && kind != 0)
                {
                    // Remaining kinds other than 0 and 16: 15 hidden, 20 facing + 88, 21 sprite 21
                    // with 10 less depth, 24 facing + 20.
                    if(kind == 15)
                        data[3] = -1;
                    else if (kind == 20)
                    {
                        data[3] = bk + 88;
                    }
                    else if(kind == 21)
                    {
                        data[3] = 21;
                        data[2] -= 10;
                    }
                    else if(kind == 24)
                    {
                        data[3] = bk + 20;
                    }
                }
            }

            // The frame wraps to the sprite's length, and the first cel of type 0 or 1 gives the
            // anchor: x = drawn x - offsetX + cel x + half the cel width, y = drawn y - offsetY +
            // cel y - panelHeight.
            if(data[3] != -1)
            {
                if(game.sprites.frames[data[3]] != null)
                {
                    data[4] = data[4] % game.sprites.frames[data[3]].frameCount();
                    int[][] frames = game.sprites.frames[data[3]].getFrame(data[4]);
                    for(int i = 0; i < frames.length; i += 1)
                    {
                        int cel = frames[i][1];
                        if(cel == 0 || cel == 1)
                        {
                            this.charId = data[5] - offsetX + frames[i][6] + frames[i][4] / 2;
                            this.attrValue = data[6] - offsetY + frames[i][7] - this.panelHeight;
                            break;
                        }
                    }
                }
                else
                {
                    // A missing sprite falls back to the default facing sprite.
                    data[3] = facing + 0;
                    if(underwater)
                        data[3] = facing + 164;
                }
            }

            // Marks the record as filled for this frame.
            this.buildCount = 1;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Sets bit 3 of settings value 6 if it is clear, then appends the Creature to actionQueue.
     */
    public final void attachListener(Creature callback)
    {
        if (!BitUtils.testBits(game.settings.values[6], 8))
        {
            game.settings.values[6] = BitUtils.or(
                game.settings.values[6],
                8
            );
        }

        this.actionQueue.add(callback);
    }

  /**
   * Marries this unit to a candidate. If a unit with the candidate's uid exists, it moves from its
   * district into this one; otherwise a new resident is built from the candidate. Afterwards both
   * drop their candidates, nobody lists them as a candidate, they share the marriage date and the
   * first title record with flag 2 may apply.
   */
  public final void marry(Unit3 partner) {
    int recordIndex = 0;
    Unit2 spouse = game.findById(partner.uid);
    if (spouse != null) {
      int unitType;
      // Both take the higher unitType, so the couple share the older age.
      if (this.unitType > partner.unitType) {
        unitType = this.unitType;
      } else {
        unitType = partner.unitType;
      }

      this.unitType = unitType;
      District oldOwner = spouse.owner;
      // The spouse leaves its old district, loses its moving-out bit and its pending entry.
      oldOwner.evictUnit(spouse);
      spouse.flags2 = BitUtils.andNot(spouse.flags2, 262144);
      oldOwner.pendingUnits.removeElement(spouse);

      spouse.unitType = unitType;
      spouse.tier = partner.tier;
      spouse.cost = partner.cost;
      spouse.leader = this;
      spouse.mode = 0;
      spouse.prefix = this.prefix;
      spouse.attachTo(this.owner);
      spouse.reset();
      spouse.handleEvent(0);

      // This unit's candidates are released from the game.
      for (int i = 0; i < this.children.length; ++i) {
        if (this.children[i] != null) {
          game.releaseUnit(this.children[i]);
        }
      }

      boolean allRetired = true;
      for (int i = 0; i < oldOwner.units.size(); ++i) {
        if (((Unit2) oldOwner.units.elementAt(i)).mode != 3) {
          allRetired = false;
          break;
        }
      }

      // When only retired members are left, the whole household moves along
      if (allRetired) {
        for (int i = oldOwner.units.size() - 1; i >= 0; --i) {
          Unit2 member = (Unit2) oldOwner.units.elementAt(i);
          member.owner.evictUnit(member);
          member.attachTo(this.owner);
          oldOwner.pendingUnits.removeElement(member);
          member.flags2 = BitUtils.andNot(member.flags2, 262144);
          member.reset();
          member.handleEvent(0);
        }

        // Flag bit 0 on the district, which act requires before a pet can join.
        this.owner.flags = BitUtils.or(this.owner.flags, 1);
      }

      // Units of the other category drop the spouse from their candidate slots and prune their
      // entries.
      for (int i = 0; i < game.unitList.size(); ++i) {
        Unit2 other = (Unit2) game.unitList.elementAt(i);
        if (other != this && other != spouse && other.category != spouse.category) {
          for (int j = 0; j < other.children.length; ++j) {
            if (other.children[j] != null && other.children[j] == spouse) {
              other.children[j] = null;
            }
          }

          other.pruneBuildQueue();
        }
      }

      // The spouse loses Creature entries whose template count is 0.
      for (int i = spouse.actionQueue.size - 1; i >= 0; --i) {
        if (((Creature) spouse.actionQueue.elements[i]).template.count == 0) {
          spouse.actionQueue.removeAt(i);
        }
      }
    } else {
      // No such unit exists: a resident is built from the candidate's appearance, name, age and
      // rank.
      spouse = new Unit2(0, partner.dataIndex);
      spouse.valueB = partner.valueB;
      spouse.valueA = partner.valueA;
      spouse.flag = partner.flag;
      spouse.attackPower = partner.attackPower;
      spouse.defensePower = partner.defensePower;
      spouse.rangeMin = partner.rangeMin;
      spouse.rangeMax = partner.rangeMax;
      spouse.speed = partner.speed;
      spouse.extraValueA = partner.extraValueA;
      spouse.extraValueB = partner.extraValueB;
      spouse.primarySlot = partner.primarySlot;
      spouse.secondarySlot = partner.secondarySlot;
      spouse.tertiarySlot = partner.tertiarySlot;
      spouse.quaternarySlot = partner.quaternarySlot;
      spouse.extraSlotA = partner.extraSlotA;
      spouse.extraSlotB = partner.extraSlotB;
      spouse.era = partner.era;
      spouse.panelHeight = partner.panelHeight;
      spouse.category = partner.category;
      spouse.prefix = this.prefix;
      spouse.name = partner.name;
      spouse.unitType = partner.unitType;
      spouse.tier = partner.tier;
      spouse.cost = partner.cost;
      spouse.rank = partner.rank;
      spouse.leader = this;
      spouse.mode = 0;
      spouse.prefix = this.prefix;
      spouse.attachTo(this.owner);

      for (int i = 0; i < this.children.length; ++i) {
        if (this.children[i] != null) {
          game.releaseUnit(this.children[i]);
          // The new spouse joins game.unitList when the candidate sat in one of this unit's slots.
          if (this.children[i] == partner) {
            game.unitList.addElement(spouse);
          }
        }
      }
    }

    // This unit drops all candidates, and other-category units drop it from theirs.
    this.children = new Unit3[0];

    for (int i = 0; i < game.unitList.size(); ++i) {
      Unit2 other = (Unit2) game.unitList.elementAt(i);
      if (other != this && other != spouse && other.category != this.category) {
        for (int j = 0; j < other.children.length; ++j) {
          if (other.children[j] != null && other.children[j] == this) {
            other.children[j] = null;
          }
        }

        other.pruneBuildQueue();
      }
    }

    for (int i = 0; i < spouse.children.length; ++i) {
      if (spouse.children[i] != null) {
        game.releaseUnit(spouse.children[i]);
      }
    }

    spouse.children = new Unit3[0];
    // Jobs 7 and 6 by category, the two jobs applyBuilding checks for a household.
    if (spouse.category == 0) {
      spouse.homeIndex = 7;
    } else {
      spouse.homeIndex = 6;
    }

    this.leader = spouse;
    this.leader.unitType = this.unitType;
    this.leader.tier = this.tier;

    // Marriage date from game.variables values 0 and 1, shared by both.
    this.familyDate1 = game.variables.values[1];
    this.familyDate0 = game.variables.values[0];
    spouse.familyDate1 = this.familyDate1;
    spouse.familyDate0 = this.familyDate0;
    String message = StringUtil.format("<co=FFFF00><0></co>家庭增加了!", this.owner.getLabel());
    game.showMessage(message);
    // The spouse gets bit 20.
    spouse.flags2 = BitUtils.or(spouse.flags2, 1048576);

    // Applies the first non-null unitRecords entry that has flag 2. If none has it, nothing is
    // applied.
    UnitRecord record;
    while (true) {
      if (recordIndex >= game.unitRecords.length) {
        record = null;
        break;
      }

      if (game.unitRecords[recordIndex] != null && game.unitRecords[recordIndex].hasFlag(2)) {
        record = game.unitRecords[recordIndex];
        break;
      }

      ++recordIndex;
    }

    if (record != null) {
      this.applyRecordIndex(record.recordId);
    }
  }

  /**
   * Adds the unit to the district and records the join date getAge counts from.
   */
  public final void attachTo(District district) {
    district.addUnit(this);
    this.joinDate1 = game.variables.values[1];
    this.joinDate0 = game.variables.values[0];
  }

  /** Command 70: the visitor given the room moves in from today, a resident (mode 0) of the district. */
  public final void attachOwner(District district) {
    this.mode = 0;
    attachTo(district);
  }

  /**
   * Reads the fields in exactly the order save writes them, after the superclass part. Indices and
   * uids are parked in the saved-index fields and pendingLinks, since the objects they name may
   * not exist yet; restoreLinks turns them into references afterwards.
   */
  @Override
  public final void load(InputStream stream) {
    super.load(stream);

    this.posX = DataIo.readFloat(stream);
    this.posY = DataIo.readFloat(stream);
    this.layer = DataIo.readByte(stream);
    this.speedX = DataIo.readFloat(stream);
    this.speed2 = DataIo.readFloat(stream);
    this.facing = DataIo.readByte(stream);
    this.group = DataIo.readInt(stream);
    this.flags2 = DataIo.readInt(stream);
    // score mirrors maxOwnedUnique, as in addStamina.
    this.maxOwnedUnique = DataIo.readInt(stream);
    this.score = this.maxOwnedUnique;
    this.savedActionIndex = DataIo.readShort(stream);
    this.savedTargetIndex = DataIo.readShort(stream);
    this.savedAssistantIndex = DataIo.readInt(stream);
    this.savedOwnerIndex = DataIo.readByte(stream);
    this.timer = DataIo.readShort(stream);
    this.kind = DataIo.readByte(stream);
    this.tileY = DataIo.readShort(stream);
    this.moveX = DataIo.readByte(stream);
    this.moveY = DataIo.readByte(stream);
    this.tileX = DataIo.readByte(stream);
    this.defense = DataIo.readByte(stream);
    this.health = DataIo.readByte(stream);

    // Route entries: tile column and row (column -1 means no tile), side and type.
    byte stepCount = DataIo.readByte(stream);
    if (this.animation == null) {
      this.animation = new ObjectList();
    }

    for (int i = 0; i < stepCount; ++i) {
      byte col = DataIo.readByte(stream);
      byte row = DataIo.readByte(stream);
      byte first = DataIo.readByte(stream);
      byte second = DataIo.readByte(stream);
      MapTile tile = null;
      if (col != -1) {
        tile = game.map.tiles[row][col];
      }

      this.animation.add(new Object[]{tile, new Integer(first), new Integer(second)});
    }

    // cell, nextCell and currentCell use column -1 for null.
    byte cellCol = DataIo.readByte(stream);
    byte cellRow = DataIo.readByte(stream);
    if (cellCol != -1) {
      this.cell = game.map.tiles[cellRow][cellCol];
    }

    byte nextCol = DataIo.readByte(stream);
    byte nextRow = DataIo.readByte(stream);
    if (nextCol != -1) {
      this.nextCell = game.map.tiles[nextRow][nextCol];
    }

    this.actionSlot = DataIo.readByte(stream);
    this.level = DataIo.readShort(stream);
    byte currentCol = DataIo.readByte(stream);
    byte currentRow = DataIo.readByte(stream);
    if (currentCol != -1) {
      this.currentCell = game.map.tiles[currentRow][currentCol];
    }

    this.equipIndex = DataIo.readByte(stream);
    byte targetCount = DataIo.readByte(stream);
    if (this.attackTarget == null) {
      this.attackTarget = new ObjectList();
    }

    // Orders are stored as indices into itemRecords.
    for (int i = 0; i < targetCount; ++i) {
      byte itemIndex = DataIo.readByte(stream);
      this.attackTarget.add(game.itemRecords[itemIndex]);
    }

    this.attackState = DataIo.readInt(stream);
    // mode comes from the superclass part read above, so save and load agree on this mode-1 block;
    // an id count of -1 leaves extraIds unchanged.
    if (this.mode == 1) {
      this.attemptCount = DataIo.readByte(stream);
      byte idCount = DataIo.readByte(stream);
      if (idCount != -1) {
        if (this.extraIds == null) {
          this.extraIds = new ObjectList();
        }

        for (int i = 0; i < idCount; ++i) {
          byte extraId = DataIo.readByte(stream);
          this.extraIds.add(new Integer(extraId));
        }
      }
    }

    this.baseAttack = DataIo.readShort(stream);
    this.baseDefense = DataIo.readShort(stream);
    this.baseRange = DataIo.readShort(stream);
    this.baseSpeed = DataIo.readShort(stream);
    // Family links are stored as uids; -1 adds no link.
    this.pendingLinks = new ObjectList();
    int leaderId = DataIo.readInt(stream);
    if (leaderId != -1) {
      this.pendingLinks.add(new int[]{0, leaderId});
    }

    int damId = DataIo.readInt(stream);
    if (damId != -1) {
      this.pendingLinks.add(new int[]{1, damId});
    }

    int followerId = DataIo.readInt(stream);
    if (followerId != -1) {
      this.pendingLinks.add(new int[]{2, followerId});
    }

    byte childCount = DataIo.readByte(stream);
    for (int i = 0; i < childCount; ++i) {
      int childId = DataIo.readInt(stream);
      if (childId != -1) {
        this.pendingLinks.add(new int[]{4, childId});
      }
    }

    byte child2Count = DataIo.readByte(stream);
    for (int i = 0; i < child2Count; ++i) {
      int childId = DataIo.readInt(stream);
      if (childId != -1) {
        this.pendingLinks.add(new int[]{3, childId});
      }
    }

    this.attackResult = DataIo.readShort(stream);
    this.homeIndex = DataIo.readShort(stream);
    this.kills = DataIo.readShort(stream);
    this.homeIndex2 = DataIo.readShort(stream);
    this.statValue = DataIo.readShort(stream);
    this.attackRange = DataIo.readShort(stream);
    this.spawnDelay = DataIo.readShort(stream);
    // cooldowns keeps a constructor-made array, else it is sized from the stream.
    byte cooldownCount = DataIo.readByte(stream);
    if (this.cooldowns == null) {
      this.cooldowns = new int[cooldownCount];
    }

    for (int i = 0; i < cooldownCount; ++i) {
      this.cooldowns[i] = DataIo.readShort(stream);
    }

    this.conditionLevel = DataIo.readByte(stream);
    this.actionId = DataIo.readByte(stream);
    this.conditionType = DataIo.readByte(stream);
    this.familyDate0 = DataIo.readShort(stream);
    this.familyDate1 = DataIo.readShort(stream);
    this.joinDate0 = DataIo.readShort(stream);
    this.joinDate1 = DataIo.readShort(stream);
    byte queueCount = DataIo.readByte(stream);
    if (this.actionQueue == null) {
      this.actionQueue = new ObjectList();
    }

    for (int i = 0; i < queueCount; ++i) {
      Creature creature = new Creature();
      creature.load(stream);
      this.actionQueue.add(creature);
    }

    // costs gets categories.length entries when absent; the stream says how many are read.
    short costCount = DataIo.readShort(stream);
    if (this.costs == null) {
      this.costs = new int[game.categories.length];
    }

    for (int i = 0; i < costCount; ++i) {
      this.costs[i] = DataIo.readByte(stream);
    }

    // Older saves do not contain this value
    if (game.variables.values[39] >= 3) {
      this.extraFlags = DataIo.readInt(stream);
    }

    // The command queue comes back through Game.load, the counterpart of Game.save in save.
    this.animQueue = Game.load(stream);
    // A resident past tier 3 gets the retired bit again and counts once more in extraSlots,
    // without a job change.
    if (this.mode == 0 && this.tier > 3) {
      this.onRetire(true);
    }
  }

  /**
   * Writes the unit in the order load reads it. References go out as list indices or uids, and
   * null becomes -1, through indexOf or the explicit checks.
   */
  @Override
  public final void save(OutputStream stream) throws IOException {
    int costIndex = 0;
    super.save(stream);

    DataIo.writeFloat(stream, this.posX);
    DataIo.writeFloat(stream, this.posY);
    DataIo.writeByte(stream, (byte) this.layer);
    DataIo.writeFloat(stream, this.speedX);
    DataIo.writeFloat(stream, this.speed2);
    DataIo.writeByte(stream, (byte) this.facing);
    DataIo.writeInt(stream, this.group);
    DataIo.writeInt(stream, this.flags2);
    DataIo.writeInt(stream, this.maxOwnedUnique);
    DataIo.writeShort(stream, (short) game.map.placedItems.indexOf(this.currentAction));
    DataIo.writeShort(stream, (short) game.map.placedItems.indexOf(this.target));
    DataIo.writeInt(stream, game.units.indexOf(this.partner));
    DataIo.writeByte(stream, (byte) game.owners.indexOf(this.owner));
    DataIo.writeShort(stream, (short) this.timer);
    DataIo.writeByte(stream, (byte) this.kind);
    DataIo.writeShort(stream, (short) this.tileY);
    DataIo.writeByte(stream, (byte) this.moveX);
    DataIo.writeByte(stream, (byte) this.moveY);
    DataIo.writeByte(stream, (byte) this.tileX);
    DataIo.writeByte(stream, (byte) this.defense);
    DataIo.writeByte(stream, (byte) this.health);
    // Each route entry is four bytes: tile column, row, side and type.
    DataIo.writeByte(stream, (byte) this.animation.size);

    for (int i = 0; i < this.animation.size; ++i) {
      Object[] step = (Object[]) this.animation.elements[i];
      MapTile tile = (MapTile) step[0];
      Integer first = (Integer) step[1];
      Integer second = (Integer) step[2];
      DataIo.writeByte(stream, (byte) tile.col);
      DataIo.writeByte(stream, (byte) tile.row);
      DataIo.writeByte(stream, (byte) first.intValue());
      DataIo.writeByte(stream, (byte) second.intValue());
    }

    int cellCol;
    int cellRow;
    if (this.cell != null) {
      cellCol = this.cell.col;
      cellRow = this.cell.row;
    } else {
      cellRow = -1;
      cellCol = -1;
    }

    DataIo.writeByte(stream, (byte) cellCol);
    DataIo.writeByte(stream, (byte) cellRow);

    int nextCol;
    int nextRow;
    if (this.nextCell != null) {
      nextCol = this.nextCell.col;
      nextRow = this.nextCell.row;
    } else {
      nextRow = -1;
      nextCol = -1;
    }

    DataIo.writeByte(stream, (byte) nextCol);
    DataIo.writeByte(stream, (byte) nextRow);
    DataIo.writeByte(stream, (byte) this.actionSlot);
    DataIo.writeShort(stream, (short) this.level);

    int currentCol;
    int currentRow;
    if (this.currentCell != null) {
      currentCol = this.currentCell.col;
      currentRow = this.currentCell.row;
    } else {
      currentRow = -1;
      currentCol = -1;
    }

    DataIo.writeByte(stream, (byte) currentCol);
    DataIo.writeByte(stream, (byte) currentRow);
    DataIo.writeByte(stream, (byte) this.equipIndex);
    DataIo.writeByte(stream, (byte) this.attackTarget.size);

    for (int i = 0; i < this.attackTarget.size; ++i) {
      DataIo.writeByte(stream, (byte) ((ItemRecord) this.attackTarget.elements[i]).recordId);
    }

    DataIo.writeInt(stream, this.attackState);
    // mode decides this block, so load must see the same mode.
    if (this.mode == 1) {
      DataIo.writeByte(stream, (byte) this.attemptCount);
      if (this.extraIds == null) {
        DataIo.writeByte(stream, (byte) -1);
      } else {
        DataIo.writeByte(stream, (byte) this.extraIds.size);

        for (int i = 0; i < this.extraIds.size; ++i) {
          DataIo.writeByte(stream, ((Integer) this.extraIds.elements[i]).byteValue());
        }
      }
    }

    DataIo.writeShort(stream, (short) this.baseAttack);
    DataIo.writeShort(stream, (short) this.baseDefense);
    DataIo.writeShort(stream, (short) this.baseRange);
    DataIo.writeShort(stream, (short) this.baseSpeed);
    DataIo.writeInt(stream, this.leader != null ? this.leader.uid : -1);
    DataIo.writeInt(stream, this.dam != null ? this.dam.uid : -1);
    DataIo.writeInt(stream, this.follower != null ? this.follower.uid : -1);
    // Candidate count, then each uid or -1 for an empty slot.
    DataIo.writeByte(stream, (byte) this.children.length);

    for (int i = 0; i < this.children.length; ++i) {
      Unit3 child = this.children[i];
      if (child == null) {
        DataIo.writeInt(stream, -1);
      } else {
        DataIo.writeInt(stream, child.uid);
      }
    }

    // Bred children have no empty slots, so each uid is written directly.
    DataIo.writeByte(stream, (byte) this.children2.length);

    for (int i = 0; i < this.children2.length; ++i) {
      DataIo.writeInt(stream, this.children2[i].uid);
    }

    DataIo.writeShort(stream, (short) this.attackResult);
    DataIo.writeShort(stream, (short) this.homeIndex);
    DataIo.writeShort(stream, (short) this.kills);
    DataIo.writeShort(stream, (short) this.homeIndex2);
    DataIo.writeShort(stream, (short) this.statValue);
    DataIo.writeShort(stream, (short) this.attackRange);
    DataIo.writeShort(stream, (short) this.spawnDelay);
    DataIo.writeByte(stream, (byte) this.cooldowns.length);

    for (int i = 0; i < this.cooldowns.length; ++i) {
      DataIo.writeShort(stream, (short) this.cooldowns[i]);
    }

    DataIo.writeByte(stream, (byte) this.conditionLevel);
    DataIo.writeByte(stream, (byte) this.actionId);
    DataIo.writeByte(stream, (byte) this.conditionType);
    DataIo.writeShort(stream, (short) this.familyDate0);
    DataIo.writeShort(stream, (short) this.familyDate1);
    DataIo.writeShort(stream, (short) this.joinDate0);
    DataIo.writeShort(stream, (short) this.joinDate1);
    DataIo.writeByte(stream, (byte) this.actionQueue.size);

    // Each Creature goes out as id, template record id (-1 without a template), experience, a
    // loyalty byte and the new flag.
    for (int i = 0; i < this.actionQueue.size; ++i) {
      Creature creature = (Creature) this.actionQueue.elements[i];
      DataIo.writeInt(stream, creature.instanceId);
      DataIo.writeInt(stream, creature.template != null ? creature.template.recordId : -1);
      DataIo.writeInt(stream, creature.experience);
      DataIo.writeByte(stream, (byte) creature.loyalty);
      DataIo.writeBoolean(stream, creature.isNew);
    }

    DataIo.writeShort(stream, (short) this.costs.length);

    for (; costIndex < this.costs.length; ++costIndex) {
      DataIo.writeByte(stream, (byte) this.costs[costIndex]);
    }

    // extraFlags is always written; load reads it back only when values[39] is 3 or more.
    DataIo.writeInt(stream, this.extraFlags);
    Game.save(stream, this.animQueue);
  }

  /**
   * Draws the unit's body through game.drawUnit with part values that depend on its activity: a
   * baby (tier 0) is one animated sprite, kind 7 with an animation record overrides parts and adds
   * a tileset overlay, some actions swap the arm part, and retired units and children hide extras.
   */
  public final void draw(Canvas canvas, int x, int y, int action, int frame) {
    if (this.tier == 0) {
      game.sprites.frames[134].draw(canvas, x, y, game.sprites.image, frame % game.sprites.frames[134].frameCount());
      return;
    }
    int speed = this.speed;
    int rangeMax = this.rangeMax;
    int rangeMin = this.rangeMin;
    int extraA = this.extraValueA;
    int extraB = this.extraValueB;
    int energy = -1;
    int direction = -1;
    int category = this.category;
    int attackPower = this.attackPower;
    int badge;
    int colorIndex;
    int overlay;
    int tileFrame;
    int tilesetIndex;
    if (this.kind == 7 && this.equipIndex != -1) {
      GroupRecord record = game.groupRecords[this.equipIndex];
      rangeMax = record.heal;
      rangeMin = record.mana;
      energy = record.energy;
      int radius = record.radius;
      // period is the record's radius, 60 when 0; with turns -1 the tile frame is timer % period /
      // 4, so radius 0 and timer 130 give 2.
      int period = radius == 0 ? 60 : radius;

      if (record != null) {
        tilesetIndex = record.speed;
        tileFrame = record.turns;
        if (tileFrame == -1) {
          tileFrame = this.timer % period / 4;
        }

        Sprite tileset = null;
        if (tilesetIndex != -1) {
          tileset = game.tilesets.tiles[tilesetIndex];
        }

        // Delay values 3 and 4 alternate frames 1 and 2 (0 stays 0) at direction 0; without a
        // tileset there is no overlay direction.
        if (tileset != null && record.delay != 3 && record.delay != 4) {
          tileFrame %= tileset.frameCount();
          direction = this.facing;
        } else if (tilesetIndex != -1) {
          tileFrame = tileFrame != 0 ? tileFrame % 2 + 1 : tileFrame;
          direction = 0;
        } else {
          direction = -1;
        }

        // Flag-2 records colour the overlay by (district offset + date values 0, 1 and 2) % 12,
        // and switch the badge to 1 for the last 16 ticks before radius.
        if (record.hasFlag(2)) {
          colorIndex = (game.getDistrictOffset(this.owner) + game.variables.values[0] + game.variables.values[1]
              + game.variables.values[2]) % 12;
          if (this.timer >= game.groupRecords[this.equipIndex].radius - 16) {
            badge = 1;
            overlay = 99;
          } else {
            badge = 0;
            overlay = 99;
          }
        } else {
          overlay = -1;
          badge = -1;
          colorIndex = -1;
        }
      } else {
        badge = -1;
        colorIndex = -1;
        overlay = -1;
        tileFrame = -1;
        tilesetIndex = -1;
      }
    } else {
      // A resident in kind 19 gets tile 63 drawn 8 px left and 16 px up.
      if (this.kind == 19 && this.mode == 0) {
        game.tilesets.tiles[63].draw(canvas, x - 8, y - 16, game.tilesets.image, 0);
      }
      badge = -1;
      colorIndex = -1;
      overlay = -1;
      tileFrame = -1;
      tilesetIndex = -1;
    }

    // Bit 8 hides the speed part.
    if (BitUtils.testBits(this.flags2, 8)) {
      speed = -1;
    }

    // Actions 32 to 39 show arm part 11 (12 for category 1) without extras; action 31 after frame
    // 7 shows 64 for category 0 and 63 otherwise.
    if ((action >= 36 && action <= 39) || (action >= 32 && action <= 35)) {
      attackPower = (category == 1 ? 1 : 0) + 11;
      extraB = -1;
      extraA = -1;
    } else if (action == 31 && frame > 7) {
      if (category == 0) {
        attackPower = 64;
      } else {
        attackPower = 63;
      }
    }

    // Retired units and tiers up to 1 are drawn without extras or ranges.
    if (this.mode == 3 || this.tier <= 1) {
      extraA = -1;
      extraB = -1;
      rangeMax = -1;
      rangeMin = -1;
    }

    game.drawUnit(canvas, x, y, action, frame, this.panelHeight, this.defensePower, speed,
        attackPower, this.flag, rangeMax, rangeMin, this.valueA, extraA, extraB, energy,
        this.valueB, tilesetIndex, tileFrame, direction, overlay, badge, colorIndex);
  }

  /**
   * baseDefense, plus getEquipAttack when withBonus is true, capped at 999.
   */
  public final int getBuildCount(boolean withBonus) {
    int value = this.baseDefense;
    if (withBonus) {
      value += this.getEquipAttack();
    }

    return value <= 999 ? value : 999;
  }

  /**
   * Stores the position in the two-entry ring; historyCount stops at 2, and historyIndex moves to
   * the slot overwritten next.
   */
  public final void recordPosition() {
    this.positionHistory[this.historyIndex][0] = this.posX;
    this.positionHistory[this.historyIndex][1] = this.posY;
    ++this.historyCount;
    if (this.historyCount > this.positionHistory.length) {
      this.historyCount = this.positionHistory.length;
    }

    this.historyIndex = (this.historyIndex + 1) % this.positionHistory.length;
  }

  /** Experience shows as the unit's type-6 popup (setPendingAction). */
  public final void addExperience(int amount) {
    setPendingAction(amount);
  }

  /**
   * Starts a type-6 pending change; updateTimers adds it to attackRange a fifth at a time.
   */
  public final void setPendingAction(int amount) {
    this.actionType = 6;
    this.actionAmount = amount;
    this.actionPending = 1;
  }

  /**
   * Smoothed x for drawing: the mean of the recorded positions, or posX when that mean lies more
   * than 5 px away.
   */
  public final int averageX() {
    float average = 0.0F;

    for (int i = 0; i < this.historyCount; ++i) {
      average += this.positionHistory[(this.historyIndex + this.positionHistory.length - i - 1) % this.positionHistory.length][0];
    }

    if (this.historyCount > 0) {
      average /= (float) this.historyCount;
    }

    // Fall back to the current position after a jump
    float drift = average - this.posX;
    if (drift < -5.0F || 5.0F < drift) {
      average = this.posX;
    }

    // Rounds to the nearest integer with halves away from zero: 10.6 gives 11 and -3.6 gives -4.
    float fraction = average - (int) average;
    if (0.5F <= fraction) {
      ++average;
    }

    return (int) (fraction <= -0.5F ? average - 1.0F : average);
  }

  /**
   * 0 is getAttack, 1 getPopulationBonus, 2 getBuildCount, 3 getStatTotal, all with bonuses; any
   * other type gives -1.
   */
  public final int getValueByType(int type) {
    return type == 0 ? this.getAttack(true) : (
        type == 2 ? this.getBuildCount(true) : (
            type == 1 ? this.getPopulationBonus(true) : (
                type == 3 ? this.getStatTotal(true) : -1
            )
        )
    );
  }

  /**
   * baseRange, plus getTotalDefense when withBonus is true, capped at 999.
   */
  public final int getPopulationBonus(boolean withBonus) {
    int value = this.baseRange;
    if (withBonus) {
      value += this.getTotalDefense();
    }

    return value <= 999 ? value : 999;
  }

  /**
   * Same smoothing and rounding for y.
   */
  public final int averageY() {
    float average = 0.0F;

    for (int i = 0; i < this.historyCount; ++i) {
      average += this.positionHistory[(this.historyIndex + this.positionHistory.length - i - 1) % this.positionHistory.length][1];
    }

    if (this.historyCount > 0) {
      average /= (float) this.historyCount;
    }

    // Fall back to the current position after a jump
    float drift = average - this.posY;
    if (drift < -5.0F || 5.0F < drift) {
      average = this.posY;
    }

    float fraction = average - (int) average;
    if (0.5F <= fraction) {
      ++average;
    }

    return (int) (fraction <= -0.5F ? average - 1.0F : average);
  }

	/**
	 * baseSpeed, plus getTotalHealth when withBonus is true, capped at 999.
	 */
	public final int getStatTotal(boolean withBonus) {
		int limit = 999;
		int total = this.baseSpeed;
		if (withBonus) {
			total += getTotalHealth();
		}
		return total <= 999 ? total : limit;
	}

	/**
	 * Window from the job building's upkeep hour (23 without a job) up to its radius hour (9
	 * without), the end excluded. 9 to 17 covers 9..16; 23 to 9 wraps and covers 23 and 0..8;
	 * equal hours give an empty window.
	 */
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
			startHour = building.upkeep;
		} else {
			startHour = 23;
		}
		if (building != null) {
			endHour = building.radius;
		} else {
			endHour = 9;
		}
		if (endHour >= startHour) {
			return hour >= startHour && hour < endHour;
		}
		// the range wraps past midnight
		return hour >= startHour || hour < endHour;
	}

	/**
	 * Creates partner candidates once: three slots, the first two filled with consecutive
	 * character records of the other category from a random start, each with rank -1 and the
	 * unit's age, then sorted by stat sum with the lowest first; the third slot stays null.
	 */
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

		if (children != null && children.length > 0) {
			return;
		}
		children = new Unit3[3];
		// Category 1 draws from list 0, any other category from list 1.
		if (this.category != 1) {
			partnerIndex = 1;
		} else {
			partnerIndex = 0;
		}
		Vector npcs = game.getNpcs(partnerIndex);

		bestIndex = Game.random(npcs.size());

		for (i = 0; i < children.length; i++) {
			children[i] = null;
		}
		for (i2 = 0; i2 < children.length - 1; i2++) {
			npcRecord = (NpcRecord) npcs.elementAt(bestIndex);
			bestIndex = (bestIndex + 1 + npcs.size()) % npcs.size();
			children[i2] = new Unit3(2, npcRecord.x);
			children[i2].rank = -1;
			children[i2].tier = this.tier;
			children[i2].unitType = this.unitType;
			game.extraUnits.addElement(children[i2]);
		}
		// indices holds the stat sums and values the slot each came from; both are swapped
		// together. Sums 250 and 180 put the second candidate first.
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
		children = sorted;
	}

	/**
	 * The first time a job is held (stage 0) it is marked built, logged unless the unit is moving
	 * out, and a job with a cooldown fires event 12.
	 */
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
				game.fireEvent(12, null, new int[] {
						game.buildings[buildingIndex].cooldown, this.uid });
			}
		}
	}

	/**
	 * Sets bit 23; a resident adds one to its extraSlots delay; checkExtra false also moves the
	 * unit to job 1.
	 */
	public final void onRetire(boolean checkExtra) {
		this.flags2 = BitUtils.or(this.flags2, 8388608);
		if (this.mode == 0) {
			game.extraSlots[this.attackResult].delay++;
		}
		if (!checkExtra) {
			this.setStance(1);
		}
	}

	/**
	 * Per-frame step: runs the queue, advances the frame counter, turns toward the movement,
	 * applies the velocity, eases the height, checks tile changes and runs updateTimers. Babies
	 * only count frames, and mode-2 units stand still.
	 */
	public final void update() {
		this.cooldown2 = -1;
		if (this.tier == 0) {
			// The modulo wraps the counter to 0 at the int limit.
			this.group = (this.group + 1) % 2147483647;
			return;
		}
		if (this.mode != 2) {
			this.runCommands();
			/**
			 * 유닛 위치[x,y] 를 소수점 연속좌표값을 사용.
			 */
			int i = this.getSpeed() >= 4.0F ? 2 : 1;
			// A kind-0 unit that moves counts frames by i; animated kinds count by one; any other
			// kind rests at frame 0.
			boolean isSlow = this.kind == 0 && (this.speedX != 0 || this.speed2 != 0);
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
				this.group = 0;
			}
			/**
			 * 이미지 보정
			 */
			if (this.speedX != 0 || this.speed2 != 0) {
				// Converts the screen velocity to tile axes on the 2:1 grid: hx = vx + 2vy, hy =
				// vy - vx/2. vx 2, vy 1 gives hx 4, hy 0, so facing 1; vx -2, vy 1 gives hx 0, hy
				// 2, facing 2. Equal sizes keep the facing.
				float hx = this.speedX + this.speed2 * 20.0F / 10.0F;
				float hy = this.speed2 - this.speedX * 10.0F / 20.0F;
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
			// Tile before moving, to detect a change afterwards.
			int[] tileIndex = game.tileAt((int) this.posX, (int) this.posY);
			int tileCol = tileIndex[0];
			int tileRow = tileIndex[1];
			this.posX += this.speedX;
			this.posY += this.speed2;

			MapTile tile = game.map.findSquare(this.posX, this.posY);
			int tileHeight = tile != null ? tile.getDefense() : 0;
			// Height eases by 3 per frame: from 0 toward 8 it goes 3, 6, 8.
			int heightDelta = tileHeight - this.level2;
			if (heightDelta > 0)
				this.level2 = Game.min(this.level2 + 3, tileHeight);
			else if (heightDelta < 0)
				this.level2 = Game.max(this.level2 - 3, tileHeight);
			// Velocity lasts one frame; step 0 sets it again while a move runs.
			this.speedX = 0.0f;
			this.speed2 = 0.0f;
			/**
			 * 타일 변경.
			 */
			if ((this.mode == 0 || this.mode == 3)
					&& tile != null && (tileCol != tile.col
							|| tileRow != tile.row)) {
				app.model.Unit unitType = tile.getCenterUnitType();
				if (unitType != null && unitType.category != 8) {
					if (unitType.category != 9)
						this.reduceMorale(1);
				}
			}
			this.updateTimers();
		}
	}

	/**
	 * Adds to baseAttack within 0..999.
	 */
	public final void addAtkBonus(int amount) {
		this.baseAttack = Game.min(this.baseAttack + amount, 999);
		this.baseAttack = Game.max(this.baseAttack, 0);
	}

	public final void updateTimers() {
		// An effect shows until effectTimer reaches dirTimer; a pending change waits until then
		// and is counted up frame by frame, then reset to 0 when done.
		if (this.targetIndex != -1) {
			this.effectTimer++;
			if (this.effectTimer >= this.dirTimer) {
				this.targetIndex = -1;
			}
		}
		if (this.targetIndex == -1 && this.actionPending > 0) {
			this.actionPending++;
			// Type 5 adds the whole amount to attackState at frame 25.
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
				// From frame 31, stat and range types apply a fifth of what is left (at least 1)
				// and drop back to 30, so one slice goes per frame: 12 applies as 2, 2, 1, 1, 1,
				// 1, 1, 1, 1, 1.
				if (this.actionPending >= 31 && this.actionAmount != 0) {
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
							this.attackRange = game.max(this.attackRange + change, 0);
							game.onRangeGained(change);
						}
					}
				}
				// Once drained, stat types 0 to 3 end at frame 60, 30 frames after the last slice;
				// the others end at frame 40, where type 4 pays its whole amount and logs it.
				if (this.actionType != 0 && this.actionType != 2 && this.actionType != 1
						&& this.actionType != 3) {
					if (this.actionPending < 40) {
						return;
					}
					if (this.actionType == 4) {
						game.earn(this.actionAmount);
						game.logTransaction(0, 5, this.actionAmount);
					}
				} else if (this.actionPending < 60) {
					return;
				}
			}
			this.actionPending = 0;
		}
	}

	/**
	 * Adds to baseDefense within 0..999.
	 */
	public final void addDefBonus(int amount) {
		this.baseDefense = Game.min(this.baseDefense + amount, 999);
		this.baseDefense = Game.max(this.baseDefense, 0);
	}

	/** The map's tick, before every unit's update: a unit whose queue ran out picks what it does next. */
	public final void preUpdate() {
		updateBehavior();
	}

	/** The year's end: one year older (advanceTurnPhase). */
	public final int ageUp() {
		return advanceTurnPhase();
	}

	/** The four scores the map keeps the highest of: attack, defence, charm and stamina. */
	public final int getStrength() {
		return getAttackPower();
	}

	public final int getIntellect() {
		return getDefenseValue2();
	}

	public final int getCharm() {
		return getPopulationBonus(true);
	}

	public final int getStamina() {
		return getStatTotal(true);
	}

	/**
	 * Decides what a unit with an empty queue does next, by kind: free units plan a move, units at
	 * a facility or target count up their timer and finish with stat effects, rests and meetings
	 * end after fixed ticks, and workers end their turn by the hour. An error ends the tick.
	 */
	public final void updateBehavior() {

		MapTile centerTile = null;
		try {
			// Hour of the game day from the elapsed seconds.
			int hour = game.elapsedSeconds() / 3600;
			this.getData();
			// Runs only with an empty queue and for modes 0, 1 and 3.
			if (this.animQueue.size > 0 || this.mode == 2) {
				return;
			}
			if (this.mode != 0 && this.mode != 1 && this.mode != 3) {
				return;
			}
			if (this.tier == 0) {
				// A baby fires event 193 once, at hour 20 while not in a facility; bit 21
				// remembers it.
				if (hour == 20 && this.currentAction == null
						&& !BitUtils.testBits(this.flags2, 2097152)) {
					game.fireEvent(193, null, null);
					this.flags2 = BitUtils.or(this.flags2, 2097152);
				}
			} else {
				actionType: {
					centerTile = game.map.findSquare(this.posX, this.posY);
					centerTile.getCenterOverlay();
					// Kinds 3, 4 and 16 are inside a sequence and leave the unit alone.
					if (this.kind != 3 && this.kind != 4 && this.kind != 16) {
						if (this.kind == 0) {
							if (!this.planMove()) {
								this.moveToTarget(true);
							}
						} else if (this.kind != 9 && this.kind != 8) {
							if (this.kind == 7) {
								// Kind 7 at home time lets go of its target and order and plans
								// again.
								if (this.isActiveAtHour(hour)) {
									if (this.target != null) {
										this.target.linked.remove(this);
									}
									this.releaseTarget();
									if (!this.planMove()) {
										this.moveToTarget(true);
									}
								} else {
									// Kind 7 without a target waits 10 ticks when it still has a
									// route step, else goes back to a spawn point.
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
										Unit target = game.map.objectMarkerAt(this.target.column, this.target.row);
										if (target == null) {
											target = this.target;
										}
										app.model.Unit targetType = this.target.getTypeInfo();
										boolean continueAttack = true;
										this.timer++;

										// On the first tick the target type gains experience, the
										// unit faces the direction item.costs gives for the
										// target's status, and an animation group is chosen: the
										// current one if it acts on this item, else a random one
										// from item.stats, whose order is pushed on attackTarget.
										if (this.timer == 1) {
											targetType.gainExp();
											Item item = game.items[targetType.variant];
											if (item.costs.length > target.getStatus() && target.getStatus() != -1) {
												int[] offset = centerTile.getOffsetFrom(targetType);
												int combatIndex = target.getStatus();
												if (targetType.variant != -1) {
													// The footprint offset shifts the index the same way
													// computeTargetPoint does.
													combatIndex += game.items[targetType.variant].costs.length
															- offset[1] * targetType.getWidth() * 4 - (offset[0] + 1) * 4;
												}
												if (combatIndex >= item.costs.length || combatIndex < 0) {
													combatIndex = 0;
												}
												this.facing = item.costs[combatIndex];
											}
											if (this.equipIndex > 0) {
												GroupRecord combatRecord = game.groups[this.equipIndex];

												if (Game.indexOf(combatRecord.members, item.recordId) == -1) {
													if (this.attackTarget.size > 1) {
														this.attackTarget.removeAt(this.attackTarget.size - 1);
													}

													this.equipIndex = -1;
													continueAttack = false;
												} else {
													this.equipIndex = combatRecord.recordId;
												}
											} else {
												continueAttack = false;
											}
											if (!continueAttack && item.stats.length > 0) {
												this.equipIndex = item.stats[Game.random(item.stats.length)];
												if (this.equipIndex != -1) {
													this.attackTarget.add(game.types[game.groups[this.equipIndex].size]);
												}
											}
										}
										// animFrame is the group's radius, 60 without a group and
										// 180 for retired units; at 40 % of it the stat effect
										// rolls, at 50 % money changes hands.
										int animFrame = 60;
										if (this.equipIndex != -1) {
											animFrame = game.groups[this.equipIndex].radius;
										}
										if (this.mode == 3) {
											animFrame = 180;
										} else if (this.timer == (animFrame * 40) / 100) {
											this.applyEffect(target,
													this.equipIndex != -1 ? game.groups[this.equipIndex] : null);
											if (this.equipIndex != -1) {
												this.targetIndex = this.equipIndex + 300;
												this.dirTimer = 20;
												this.effectTimer = 0;
											}
										}

										// At 50 %, for targets with ammoPerShot, the game earns
										// min(target reload, unit funds) and the unit's funds drop
										// by the same: reload 30 with funds 20 moves 20.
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
												ammoTarget = game.map.objectMarkerAt(target.column, target.row);
												if (ammoTarget == null) {
													ammoTarget = target;
												}
												recoveredAmmo = Game.min(ammoTarget.getReload(), this.maxOwnedUnique);
											}
											if (recoveredAmmo > 0) {
												recoveredAmmo = Game.min(recoveredAmmo, this.maxOwnedUnique);
												game.earn(recoveredAmmo);
												game.logEvent(0, 1, recoveredAmmo);
												prevActionType = this.attrValue;
												actualTributeTarget = this.targetIndex;
												this.spendStamina(recoveredAmmo);
											}
											if (recoveredAmmo > 0) {
												prevFacing = this.attrValue;
												game.logTransaction(this.charId, prevFacing, recoveredAmmo);
											}
										}
										// Until animFrame the unit keeps using the target.
										if (this.timer < animFrame) {
											break actionType;
										}
										this.applyTerrainBonus(this.target);
										this.applyBuilding(this.target);
										Unit combatTarget = this.target;
										if (this.mode == 0) {
											Unit combatTargetForType = game.map.objectMarkerAt(combatTarget.column,
													combatTarget.row);
											if (combatTargetForType == null) {
												combatTargetForType = combatTarget;
											}
											app.model.Unit combatType = combatTargetForType.getType();
											if (combatType.fatigue != 0 || combatType.luck != 0) {
												int fatigue = combatType.fatigue;
												if (combatType.luck > 0) {
													int luckRoll = 0;
													if (combatType.luck != 0) {
														luckRoll = Game.random(combatType.luck + 1);
													}
													fatigue += luckRoll;
												}
												if (fatigue < 0) {
													fatigue = 0;
												}
												this.addProgress(this.homeIndex2, fatigue);
											}
										}
										if (targetType != null && (targetType.variant == 38
												|| targetType.variant == 22 || targetType.variant == 23
												|| targetType.variant == 24 || targetType.variant == 25)) {
											int[] pos = game.nearbyTile(this.target.column, this.target.row, 4);
											this.posX = pos[0];
											this.posY = pos[1];
										}
										if (this.target != null) {
											this.target.linked.remove(this);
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

									if (this.timer % 4 == 0) {
										this.addMorale2(1);
									}
									if (this.spawnDelay >= 50 && this.timer > midAnimFrame) {
										this.timer = 0;
										if (this.target != null) {
											this.target.linked.remove(this);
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
									if (this.mode == 1 && this.attemptCount >= 3) {

										this.resetAnimation();
										this.queueIdle(0);
										this.startDefending();
										// A visitor not given the room leaves it: step 21 releases a
										// unit with no owner.
										if (this.owner.units.indexOf(this) == -1) {
											this.owner = null;
											this.startWalking();
										}
									} else {
										if (this.target != null) {
											this.target.linked.remove(this);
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
									int roll = Game.random(4);

									if (roll == 0) {
										popValue += this.getAttack(true);
									} else if (roll == 1) {
										popValue += this.getPopulationBonus(true);
									} else if (roll == 2) {
										popValue += this.getBuildCount(true);
									} else if (roll == 3) {
										popValue += this.getStatTotal(true);
									}

									this.setPendingAction(popValue / 10);
									if (this.partner != null) {
										this.partner.partner = null;
									}
									this.partner = null;
									this.timer = 0;
									if (this.target != null) {
										this.target.linked.remove(this);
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
										if (freeSlot != -1) {
											this.children[freeSlot] = this.partner;
											this.children[freeSlot].rank = 0;
											System.out.println("lovers_[n].skinship_" + this.children[freeSlot].rank);
											if (this.category == 0) {
												game.fireEvent(22, null, new int[] {this.uid,this.partner.uid });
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
												if (this.targetIndex == -1 && this.actionPending == 0) {
													this.actionPending = 1;
													this.actionType = 8;
													this.actionAmount = this.agStat;
												}
												this.addConsultation();
											}
										}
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
											this.setPendingAction(Game.random(3) + 1);
										} else {
											int popValue = this.owner.getPower();
											int roll = Game.random(4);

											if (roll == 0) {
												popValue += this.getAttack(true);
											} else if (roll == 1) {
												popValue += this.getPopulationBonus(true);
											} else if (roll == 2) {
												popValue += this.getBuildCount(true);
											} else if (roll == 3) {
												popValue += this.getStatTotal(true);
											}
											this.setPendingAction(popValue / 10);
										}
									}
									this.partner = null;
									this.timer = 0;
									if (this.target != null) {
										this.target.linked.remove(this);
									}
									this.target = null;
									if (!this.pursueOrders()) {
										break actionType;
									}
									if (this.planMove()) {
										break actionType;
									}
									this.deactivate();
									break actionType;
								}
							} else if (this.kind == 23) {
								this.timer++;
								if (this.timer++ >= 50) {
									this.resetAnimation();
									if (this.target != null) {
										this.target.linked.remove(this);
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
							if (this.timer == 40 && this.kind == 8) {
								GroupRecord curGroup = null;
								if (this.equipIndex != -1) {
									curGroup = game.groups[this.equipIndex];
								}
								this.applyEffect(this.currentAction, curGroup);
							}
							if (building != null) {
								if (building.radius < building.upkeep) {
									if (hour >= building.radius && hour < building.upkeep) {
										this.updateTurn();
									}
								} else if (hour >= building.radius || hour < building.upkeep) {
									this.updateTurn();
								}
							} else if (hour >= 22 || hour < 8) {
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

    /** Adds to baseRange, kept within 0..999. */
    public final void addMorale(int n) {
        baseRange = Game.min(baseRange + n, 999);
        baseRange = Game.max(baseRange, 0);
    }

    /** Adds to baseSpeed, kept within 0..999. */
    public final void addHealth(int n) {
        baseSpeed = Game.min(baseSpeed + n, 999);
        baseSpeed = Game.max(baseSpeed, 0);
    }

    /** Picks the next destination for this unit and starts moving there. */
    public final boolean planMove() {
        try {
            getData();
            int h = game.currentTime() / 3600;
            if (target != null && target.linked.contains(this)) {
                target.linked.remove(this);
                target = null;
            }

            if (owner != null && !owner.isCellAtPoint(posX, posY) && animation.size == 0) {
                MapTile cell = (MapTile) owner.frontierTargets.elementAt(Game.random(owner.frontierTargets.size()));
                actionSlot = cell.getType().slot;
                level = cell.getTypeId();
                startMove(0, cell.getTypeId(), cell.col, cell.row);
                return true;
            }

            Vector v = new Vector();
            int[] pos = game.toTile((int) posX, (int) posY);
            int cellX = pos[0], cellY = pos[1];
            Unit fruit = null;
            int jobLeft = 2, facing2 = -1;
            MapTile cell = null;
            if (this.nextCell != null) {
                cell = this.nextCell;
                this.nextCell = null;
            } else if (animation != null && animation.size > 0) {
                Object[] info = (Object[]) animation.elements[0];
                cell = (MapTile) info[0];
                actionSlot = (Integer) info[1];
                jobLeft = (Integer) info[2];
                tileX = cell.col;
                tileY = cell.row;
                animation.removeAt(0);
                this.cell = cell;

                boolean isViable = false;
                if (jobLeft == 3) {
                    MapTile slot = game.tileForSlot(this.cell.col, this.cell.row, actionSlot);
                    if (Game.slotDirection(actionSlot) == 0) {
                        if (slot.rightSlot != null) {
                            isViable = true;
                            facing2 = slot.rightSlot.item.id;
                        }
                    } else if (slot.leftSlot != null) {
                        isViable = true;
                        facing2 = slot.leftSlot.item.id;
                    }
                } else if (jobLeft == 6) {
                    if (cell.getTypeId() != -1) {
                        isViable = true;
                        level = cell.getTypeId();
                        facing2 = level;
                    }
                } else {
                    facing2 = level;
                    if (cell.getTypeId() == facing2 || cell.getTopTypeId() == facing2) {
                        isViable = true;
                    }
                }

                if (!isViable) {
                    currentCell = cell;
                    level = -1;
                    this.nextCell = null;
                    animation.clear();
                    this.cell = null;
                    handleEvent(0);
                    return true;
                }
            } else if (mode == 1) {
                if ((flags2 & 8) != 0) {
                    if (attemptCount >= 3) {
                        return false;
                    } else {
                        int index = attemptCount;
                        if (randomQueue == null) {
                            fillRandomQueue();
                        }
                        if (randomQueue.size != 0) {
                            index %= randomQueue.size;
                            int groupIndex = (Integer) randomQueue.elements[index];
                            cell = pickTile((Squad) owner.groups.elementAt(groupIndex));
                        } else {
                            cell = pickRandomTile();
                        }
                        currentCell = cell;
                        level = -1;
                        jobLeft = 7;
                    }
                }
            } else {
                level = -1;
                boolean hasCandidates = false, hasTasks = false;
                if (isActiveAtHour(h)) {
                    hasTasks = true;
                    if (era != 4) {
                        for (int i = 0; i < owner.items.size(); i++) {
                            Unit item = (Unit) owner.items.elementAt(i);
                            app.model.Unit fruitType = item.getType();
                            if (fruitType != null && (mode == 3 || fruitType.category == 10)
                                    && (mode != 3 || fruitType.category == 21)
                                    && game.world.typeCounts[fruitType.id] != 0) {
                                v.addElement(item);
                            }
                        }
                    }
                    if (v.size() == 0) {
                        if (game.world.tiles[pos[1]][pos[0]].getType() != null) {
                            pickRandomTile();
                        }
                        cell = pickTargetTile();
                        currentCell = cell;
                        jobLeft = 5;
                    } else {
                        hasCandidates = true;
                        jobLeft = 2;
                    }
                }

                boolean specialAction = false;
                if (!hasTasks) {
                    if (mode != 3 && Game.random(4) == 0) {
                        Unit2 target = this.owner.nextUnitAfter(this);
                        if (target != null && BitUtils.testBits(target.flags2, 8) && (
                                target.kind == 19 || target.kind == 7
                                || target.kind == 20 || target.era == 3)
                                && target.currentCell != null && target.currentCell.overlay != null
                                && this.currentCell != target.currentCell) {
                            cell = target.currentCell;
                            currentCell = target.currentCell;
                            jobLeft = 8;
                            level = -1;
                            specialAction = true;
                            partner = target;
                            target.partner = this;
                            int targetX = Game.tileToX(currentCell.col, currentCell.row) + MapTile.unitOffset[0];
                            int targetY = Game.tileToY(currentCell.col, currentCell.row) + MapTile.unitOffset[1];
                            target.timer = 0;
                            if (partner.era != 3) {
                                target.resetAnimation();
                                target.queueIdle(0);
                                target.orderMoveTo(targetX, targetY, 0);
                                target.face(2);
                                target.queueIdle(0);
                                target.orderToggle(0x190, true);
                                target.beginSequence();
                            }
                        }
                    }

                    if (!specialAction && tier >= 2) {
                        for (int i = 0; i < this.owner.items.size(); i++) {
                            Unit item = (Unit) owner.items.elementAt(i);
                            app.model.Unit fruitType = item.getType();
                            if (fruitType != null && fruitType.hasFlag(32768)
                                    && (mode == 3
                                        || (fruitType.category != 10 && fruitType.category != 21))
                                    && (mode != 3 || fruitType.category != 21)
                                    && (mode != 3 || fruitType.hasFlag(268435456))
                                    && game.world.typeCounts[fruitType.id] != 0) {
                                v.addElement(item);
                            }
                        }
                    }
                }

                if (!specialAction && (!hasTasks || hasCandidates)) {
                    boolean randomChoice = game.world.typeCounts[126] > 0 || game.world.typeCounts[336] > 0;
                    randomChoice = randomChoice && !game.isBusy() && !hasTasks
                            && tier >= 2 && mode == 0
                            && ((h > 4 && h < 12) || (h > 16 && h < 20))
                            && Game.random(100) < 40;
                    int cand = v.size() > 0 ? Game.random(v.size() + 1) : 0;
                    if (randomChoice) {
                        cand = v.size();
                    }

                    if (cand == v.size() && !hasTasks && tier >= 2 && mode == 0) {
                        if (game.world.placedItems.size() > 0 && h < 20) {
                            int r = Game.random(2);
                            if (randomChoice) {
                                r = 0;
                            }
                            if (r == 0) {
                                cand = game.world.placedItems.size() > 0 ? Game.random(game.world.placedItems.size()) : 0;
                                for (int i = 0; i < game.world.placedItems.size(); i++) {
                                    Unit item = (Unit) game.world.placedItems.elementAt(cand);
                                    cand = (cand + 1 + game.world.placedItems.size()) % game.world.placedItems.size();
                                    if (item.isMoving()) {
                                        continue;
                                    }
                                    MapTile dest = game.world.tiles[item.row][item.column];
                                    app.model.Unit fruitType = item.getType();
                                    if (fruitType == null || !fruitType.hasFlag(32768)) {
                                        continue;
                                    }
                                    if (fruitType.variant != 2) {
                                        if (fruitType.hasFlag(134217728)) {
                                            // any free tile under the footprint will do
                                            boolean canUse = false;
                                            for (int y = 0; y < fruitType.getHeight(); y++) {
                                                for (int x = 0; x < fruitType.getWidth(); x++) {
                                                    dest = game.world.tiles[item.row - y][item.column - x];
                                                    if (isTileFree(dest)) {
                                                        canUse = true;
                                                        break;
                                                    }
                                                }
                                                if (canUse) {
                                                    break;
                                                }
                                            }
                                            if (!canUse) {
                                                continue;
                                            }
                                        } else if (!isTileFree(dest)) {
                                            continue;
                                        }
                                    }
                                    int dx = pos[0] - dest.col, dy = pos[1] - dest.row;
                                    if (dx * dx < 256 && dy * dy < 256) {
                                        currentCell = game.world.tiles[dest.row][dest.col];
                                        cell = currentCell;
                                        level = item.getTypeId();
                                        fruit = item;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < v.size(); i++) {
                            cand++;
                            cand = (cand + v.size()) % v.size();
                            Unit item = (Unit) v.elementAt(cand);
                            if (item == null || item.isMoving()) {
                                continue;
                            }

                            MapTile dest = game.world.tiles[item.row][item.column];
                            if (!BitUtils.testBits(dest.optionMask, 256)
                                    || (!hasTasks && item.column == cellX && item.row == cellY)) {
                                continue;
                            }

                            app.model.Unit fruitType = item.getType();
                            if (fruitType == null || !fruitType.hasFlag(32768)) {
                                continue;
                            }

                            if (fruitType.variant != 2 && fruitType.hasFlag(134217728)) {
                                // any free tile under the footprint will do
                                boolean canUse = false;
                                for (int y = 0; y < fruitType.getHeight(); y++) {
                                    for (int x = 0; x < fruitType.getWidth(); x++) {
                                        dest = game.world.tiles[item.row - y][item.column - x];
                                        if (isTileFree(dest)) {
                                            canUse = true;
                                            break;
                                        }
                                    }
                                    if (canUse) {
                                        break;
                                    }
                                }
                                if (!canUse) {
                                    continue;
                                }
                            }

                            if (fruitType.variant == 2 || isTileFree(dest)) {
                                currentCell = dest;
                                level = item.getTypeId();
                                cell = dest;
                                fruit = item;
                                break;
                            }
                        }
                        // go to random place if there are no candidates
                        if (hasTasks && cell == null) {
                            currentCell = pickTargetTile();
                            cell = currentCell;
                            jobLeft = 5;
                        }
                    }
                }
            }

            if (cell == null && (flags2 & 8) != 0) {
                if (isActiveAtHour(h)) {
                    cell = pickTargetTile();
                } else {
                    cell = pickRandomTile();
                }
                currentCell = cell;
                jobLeft = 7;
                level = -1;
            }

            if (cell != null) {
                clearTargets();
                this.target = fruit;
                handleEvent(0);
                startMove(jobLeft, this.target != null ? this.target.getTypeId() : facing2, cell.col, cell.row);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void setStance(int idx) {
        if (homeIndex != idx) {
            triggerEvent(idx);
            homeIndex = idx;
            Building home = game.buildings[idx];
            home.built = false;
            if (!BitUtils.testBits(flags2, 0x40000)) {
                String s = StringUtil.format("<co=FFFF00><0></co>从今天开始是<co=FFFF00><1></co>",
                        displayName(true) + "\t" + home.name);
                game.showMessage(s, uid);
            }
            if (mode == 0) {
                game.homeFlags[idx] = 1;
            }
        }
    }

    /** Works through the queued orders in attackTarget. */
    public final boolean pursueOrders() {
        GroupRecord comp = null;
        if (equipIndex != -1) {
            comp = game.groupRecords[equipIndex];
            ItemRecord ei = game.itemRecords[comp.size];
            for (int i = 0; i < game.gifts.length; i++) {
                if (game.gifts[i] == null || Game.indexOf(game.gifts[i].costs, ei.recordId) == -1) {
                    continue;
                }
                if (game.gifts[i].recordId == homeIndex2) {
                    addProgress(homeIndex2, game.groups[equipIndex].duration);
                }
                break;
            }
        }

        if (equipIndex != -1 && game.groupRecords[equipIndex].weight < 1000) {
            game.groupRecords[equipIndex].weight++;
        }

        game.toTile((int) posX, (int) posY);
        int equipIndex2 = equipIndex;
        nextCell = null;
        equipIndex = -1;
        while (attackTarget.size > 0) {
            if (equipIndex2 != -1) {
                if (attackTarget.size > 0) {
                    for (int j = attackTarget.size - 1; j >= 0; j--) {
                        ItemRecord other = (ItemRecord) attackTarget.elements[j];
                        if (other.recordId == comp.size) {
                            attackTarget.removeAt(j);
                            break;
                        }
                    }
                }
            }
            if (!owner.isCellAtPoint(posX, posY) && animation.size == 0) {
                return true;
            }
            if (spawnDelay <= 10) {
                currentCell = pickRandomTile();
                level = -1;
                nextCell = null;
                animation.clear();
                this.cell = null;
                startMove(4, -1, currentCell.col, currentCell.row);
                return false;
            }

            MapTile cell = null;
            app.model.Unit type = null;
            GroupRecord newComp = null;
            ItemRecord ei = null;
            boolean foundOrder = false;
            if (equipIndex2 != -1 && comp.links.length > 0) {
                int ind = Game.random(comp.links.length);
                for (int i = 0; i < comp.links.length; i++) {
                    int itemId = comp.links[ind];
                    ei = game.itemRecords[itemId];
                    Vector orm = game.groupsFor(ei);
                    if (orm.size() > 0) {
                        int ord = Game.random(orm.size());
                        for (int j = 0; j < orm.size(); j++) {
                            GroupRecord orge = (GroupRecord) orm.elementAt(ord);
                            if (orge.recordId != comp.recordId) {
                                Object[] info = chooseTarget(orge);
                                if (info != null) {
                                    type = (app.model.Unit) info[0];
                                    cell = (MapTile) info[1];
                                    newComp = orge;
                                    foundOrder = true;
                                    break;
                                }
                            }
                            ord = (ord + 1 + orm.size()) % orm.size();
                        }
                    }
                    ind = (ind + 1 + comp.links.length) % comp.links.length;
                    if (foundOrder) {
                        break;
                    }
                }
            }

            if (cell == null) {
                for (int i = attackTarget.size - 1; i >= 0; i--) {
                    ei = (ItemRecord) attackTarget.elements[i];
                    if (ei.recordId == 1) {
                        attackTarget.remove(ei);
                        nextCell = null;
                        moveToTarget(true);
                        return false;
                    }
                    if (ei.recordId == 2 && BitUtils.testBits(flags2, 8)) {
                        attackTarget.remove(ei);
                        currentCell = pickRandomTile();
                        level = -1;
                        nextCell = null;
                        animation.clear();
                        this.cell = null;
                        timer = 0;
                        Vector o = game.groupsFor(ei);
                        equipIndex = ((GroupRecord) o.elementAt(Game.random(o.size()))).recordId;
                        handleEvent(0);
                        startMove(7, -1, currentCell.col, currentCell.row);
                        return false;
                    }
                    attackTarget.remove(ei);
                    Vector orm = game.groupsFor(ei);
                    if (orm.size() > 0) {
                        // pick a random reply
                        int ord = Game.random(orm.size());
                        for (int j = 0; j < orm.size(); j++) {
                            GroupRecord orge = (GroupRecord) orm.elementAt(ord);
                            if (orge.recordId != equipIndex2) {
                                Object[] info = chooseTarget(orge);
                                if (info != null) {
                                    type = (app.model.Unit) info[0];
                                    cell = (MapTile) info[1];
                                    newComp = orge;
                                    break;
                                }
                            }
                            ord = (ord + 1 + orm.size()) % orm.size();
                        }
                    }
                }
            }

            if (cell == null) {
                equipIndex2 = -1;
            } else {
                animation.clear();
                this.cell = null;
                nextCell = cell;
                attackTarget.add(ei);
                equipIndex = newComp.recordId;
                level = -1;
                if (type != null) {
                    level = type.id;
                }

                if (ei.recordId == 22) {
                    for (int j = 0; j < owner.units.size(); j++) {
                        Unit2 fruit2 = (Unit2) owner.units.elementAt(j);
                        if (fruit2 == this) {
                            continue;
                        }

                        // skip units that already hold this order or order 1
                        if (fruit2.attackTarget.size > 0) {
                            ItemRecord a = (ItemRecord) fruit2.attackTarget.peek();
                            if (a == ei || a.recordId == 1) {
                                continue;
                            }
                        }

                        if (BitUtils.testBits(fruit2.flags2, 0x8) && (fruit2.kind == 20
                                || fruit2.kind == 0 || fruit2.kind == 7)) {
                            if (fruit2.target != null) {
                                fruit2.target.linked.remove(fruit2);
                            }
                            fruit2.resetAnimation();
                            fruit2.clearTargets();
                            fruit2.target = null;
                            fruit2.attackTarget.clear();
                            fruit2.attackTarget.add(ei);
                            fruit2.equipIndex = -1;
                            if (fruit2.pursueOrders()) {
                                if (!fruit2.planMove()) {
                                    fruit2.moveToTarget(true);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }

        if (attackTarget.size == 0 && BitUtils.testBits(flags2, 0x8)) {
            game.currentTime();
            if (!isActiveAtHour(game.currentTime() / 3600) && homeIndex2 != -1 && Game.random(5) == 0) {
                Gift gdt = game.gifts[homeIndex2];
                if (gdt.costs.length > 0) {
                    int comps = Game.random(gdt.costs.length);
                    int i = gdt.costs[comps];
                    attackTarget.add(game.itemRecords[i]);
                    if (game.itemRecords[i].recordId == 2) {
                        currentCell = pickRandomTile();
                        level = -1;
                        nextCell = null;
                        animation.clear();
                        this.cell = null;
                        timer = 0;
                        handleEvent(0);
                        startMove(7, -1, currentCell.col, currentCell.row);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Adds to maxOwnedUnique, capped at 999. */
    public final int addStamina(int n) {
        maxOwnedUnique = Game.min(maxOwnedUnique + n, 999);
        score = maxOwnedUnique;
        return maxOwnedUnique;
    }

    public final int[] getFootprint() {
        Cell[] cells = game.layer.cells;
        Cell c = cells[this.frameData[0][3]];
        return game.footprint(c, this.frameData[0][5], this.frameData[0][6]);
    }

    /** Subtracts from maxOwnedUnique, not going below 0. */
    public final int spendStamina(int index) {
        maxOwnedUnique = Game.max(maxOwnedUnique - index, 0);
        score = maxOwnedUnique;
        return maxOwnedUnique;
    }

    public final boolean canBeTargeted() {
        boolean canBeRaided = false;
        if (kind != 8 && kind != 7) {
            canBeRaided = kind != 1 && kind != 15;
        } else {
            app.model.Unit type = null;
            if (kind == 8 && currentAction != null) {
                type = currentAction.getType();
            }
            if (kind == 7 && target != null) {
                type = target.getType();
            }
            canBeRaided = type == null || type.hasFlag(8);
        }
        return canBeRaided;
    }

    public final void resetAnimation() {
        animQueue.clear();
        if (batchIndex != -1) {
            batchIndex = 0;
        }
    }

    public final void startWalking() {
        sendCommand(new int[]{0x15});
    }

    public final void startAttacking() {
        sendCommand(new int[]{0x1c});
    }

    public final void startDefending() {
        sendCommand(new int[]{0x16});
    }

    public final void clearOrders() {
        moveToTarget(true);
    }

    /** Unlinks this unit from its targets and resets the movement fields. */
    public final void clearTargets() {
        if (this.target != null && target.linked.contains(this)) {
            target.linked.remove(this);
            target = null;
        }
        if (currentAction != null && currentAction.linked.contains(this)) {
            currentAction.linked.remove(this);
            currentAction = null;
        }
        frameIndex = -1;
        actionFrameOffset = -1;
        tileX = -1;
        tileY = -1;
        defense = -1;
        health = -1;
    }

	public final boolean act()
	{
		if (mode == 1 && !(game.state.values[20] <= 0 && game.state.values[2] == 1 && phase < 3))
		{
			return false;
		}
		if (BitUtils.testBits(flags2, 262144)) return false;

		game.map.refresh();

		Vector candidates = owner.frontierTargets;
		int idx = Game.random(candidates.size());
		MapTile target = (MapTile) candidates.elementAt(idx);
		
		// pick the path step with the shortest travel time
		MapTile actualTarget = null;
		int bestTime = Integer.MAX_VALUE;
		Unit cell = target.getCenterOverlay();
		for (int i = 0; i < cell.pathTimes.length; i++)
		{
			if (cell.pathTimes[i] < bestTime)
			{
				bestTime = cell.pathTimes[i];
				actualTarget = cell.path[i];
			}
		}
		
		int newCol, newRow;
		app.model.Unit targetObject = actualTarget.getType();
		if (targetObject == null)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row + 1;
		}
		else if (targetObject.id == 212)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row + 1;
			facing = 0;
		}
		else if (targetObject.id == 219)
		{
			newCol = actualTarget.col + 1;
			newRow = actualTarget.row;
			facing = 3;
		}
		else if (targetObject.id == 9)
		{
			newCol = actualTarget.col;
			newRow = actualTarget.row - 1;
			facing = 2;
		}
		else if (targetObject.id == 215)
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
		posX = pos[0];
		posY = pos[1];
		
		moveProgress = 0;
		actionTimer = -1;
		
		if (actionId != -1 && actionId < game.festivals.length)
		{
			queueAnimation(35);
			
			Festival fest = game.festivals[actionId];
			
			if (game.state.values[40] != 0)
			{
				String msg = StringUtil.format("<co=FFFF00><0></co><1>回家", displayName(true) + "\t" + fest.name);
				game.addLog(msg, uid);
			}
			
			if (fest.price == 0)
			{
				int pw = getPower();
				int vigor = pw / 2;
				addStamina(vigor == 0 ? 1 : vigor);
			}
			else if (fest.price == 1 && childIndex != -1 && childIndex < children.length && children[childIndex] != null && children[childIndex].rank == -1)
			{
				spendStamina(fest.startDay);
				if (childIndex != -1 && childIndex < children.length && children[childIndex] != null)
				{
					children[childIndex].rank = 0;
					if (targetIndex == -1 && actionPending == 0)
					{
						actionPending = 1;
						actionType = 8;
						actionAmount = childIndex;
					}
				}
			}
			else if (fest.price == 2 || (fest.price == 1 && childIndex != -1 && childIndex < children.length && children[childIndex] != null && children[childIndex].rank != -1))
			{
				spendStamina(fest.startDay);
				Game.random(3);
				int cap = Math.min(getStatTotal(true), 100);
				
				if (childIndex != -1 && childIndex < children.length && children[childIndex] != null)
				{
					children[childIndex].rank = Game.limit(cap + children[childIndex].rank, 300);
					if (targetIndex == -1 && actionPending == 0)
					{
						actionPending = 1;
						actionType = 9;
						actionAmount = childIndex;
					}
					addConsultation();
				}
			}
			else if (fest.price == 3)
			{
				int subculture = fest.startDay;
				if (fest.startDay > maxOwnedUnique) subculture = maxOwnedUnique;
				spendStamina(fest.startDay);
				
				if (era == 0) flags2 = BitUtils.or(flags2, 536870912);
				
				if (subculture > 0 && targetIndex == -1 && actionPending == 0)
				{
					actionPending = 1;
					actionType = 10;
					actionAmount = subculture;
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
								Unit2 newUnit = new Unit2(3, game.petTypes[eliteIdx].id);
								owner.addUnit(newUnit);
								game.units.addElement(newUnit);
								String msg = StringUtil.format("<co=FFFF00><0></co>宠物增加了", owner.getLabel());
								game.addLog(msg, uid);
								game.fireEvent(170, String.valueOf(game.indexOf(owner)), null);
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
		
		flags2 |= 0x200;
		handleEvent(0);
		
		if (cell != null)
		{
			actionRank = cell.getType().rank;
			actionUid = target.getTypeId();
			startMove(0, target.getTypeId(), target.col, target.row);
		}
		
		return true;
	}

	public final void addConsultation()
	{
		if (mode != 0) return;
		if (BitUtils.testBits(flags2, 262144)) return;
		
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
				if (((Creature) actionQueue.elements[i]).template.difficulty == 0)
				{
					allPets = false;
					break;
				}
			}
		}
		
		if (leader != null || !allPets || !BitUtils.testBits(owner.flags, 2)) return;
		
		Vector petList = new Vector();
		for (int i = 0; i < game.quests.length; i++)
		{
			if (game.quests[i] != null && game.quests[i].status != 0 && game.quests[i].difficulty == 0)
			{
				petList.addElement(game.quests[i]);
			}
		}
		
		QuestRecord pet = (QuestRecord) petList.elementAt(Game.random(petList.size()));
		attachListener(new Creature(pet));
		
		String msg = StringUtil.format("<co=FFFF00><0></co>追加的咨询", displayName(true));
		game.addLog(msg, uid);
		
		if (!game.hasEvent(156))
		{
			game.fireEvent(156, null, null);
		}
	}

	public final void refreshPosition()
	{
		currentAction = null;
		if (owner != null)
		{
			Unit c = owner.findIdleItem();
			if (c != null)
			{
				int[] pos = game.tilePosition(c.column, c.row);
				posX = pos[0];
				posY = pos[1];
				currentAction = c;
				currentAction.linked.add(this);
				currentCell = game.map.tiles[c.row][c.column];
			}
		}
		if (currentAction == null)
		{
			MapTile tile = pickTargetTile();
			int[] pos = game.tilePosition(tile.col, tile.row);
			posX = pos[0];
			posY = pos[1];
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


	private void releaseTarget() {
		if (equipIndex != -1) {
			for (int i = attackTarget.size - 1; i >= 0; i--) {
				if (((ItemRecord) attackTarget.elements[i]).recordId == equipIndex) {
					attackTarget.removeAt(i);
					break;
				}
			}
		}
		nextCell = null;
		equipIndex = -1;
	}

	private void dropLoad() {
		sendCommand(new int[]{16, 8});
	}

	private void beginSequence() {
		sendCommand(new int[]{29});
	}

	private void orderHold() {
		sendCommand(new int[]{30});
	}

	// Step 6: waits the frames given (the sequence's pause before and after the facility).
	private void pause(int frames, boolean holdFrame) {
		orderToggle(frames, holdFrame);
	}

	private void awaitIdle() {
		sendCommand(new int[]{25});
	}

	private void endSequence() {
		sendCommand(new int[]{33});
	}

	private void deactivate() {
		moveToNearestSlot(true);
	}

	public static Unit2 duplicate(final Unit2 unit) {
		Unit2 unit2;
		if (unit == null) {
			unit2 = null;
		} else {
			if (unit.currentAction != null) {
				unit.currentAction.animating = false;
				unit.currentAction.frameCounter = 0;
				unit.currentAction.linked.remove(unit);
				unit.currentAction = null;
			}
			if (unit.target != null) {
				unit.target.linked.remove(unit);
				unit.target = null;
			}
			unit.clearTargets();
			unit.resetAnimation();
			unit.pursueOrders();
			unit2 = new Unit2(unit.mode, unit.dataIndex);
			unit2.maxOwnedUnique = unit.maxOwnedUnique;
			unit2.score = unit.maxOwnedUnique;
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
			if (unit.owner != null) {
				unit.owner.addUnit(unit2);
			}
			unit2.attackState = unit.attackState;
			unit2.leader = unit.leader;
			if (unit2.leader != null) {
				unit2.leader.leader = unit2;
			}
			unit2.dam = unit.dam;
			if (unit2.dam != null && unit2.dam instanceof Unit2) {
				try {
					final Unit2 unit3 = (Unit2) unit2.dam;
					for (int i = 0; i < unit3.children2.length; ++i) {
						if (unit3.children2[i] == unit) {
							unit3.children2[i] = unit2;
							break;
						}
					}
				} catch (Exception ex) {
					unit2.dam = null;
				}
			}
			unit2.follower = unit.follower;
			if (unit2.follower != null && unit2.follower instanceof Unit2) {
				try {
					final Unit2 unit4 = (Unit2) unit2.follower;
					for (int j = 0; j < unit4.children2.length; ++j) {
						if (unit4.children2[j] == unit) {
							unit4.children2[j] = unit2;
							break;
						}
					}
				} catch (Exception ex2) {
					unit2.follower = null;
				}
			}
			unit2.children2 = unit.children2;
			if (unit2.children2 != null) {
				for (int k = 0; k < unit2.children2.length; ++k) {
					if (unit2.children2[k].dam == unit) {
						unit2.children2[k].dam = unit2;
					}
					if (unit2.children2[k].follower == unit) {
						unit2.children2[k].follower = unit2;
					}
				}
			}
			unit2.attackResult = unit.attackResult;
			unit2.onRetire(true);
			unit2.homeIndex = unit.homeIndex;
			unit2.kills = unit.kills;
			unit2.homeIndex2 = unit.homeIndex2;
			unit2.statValue = unit.statValue;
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
			game.units.addElement(unit2);
		}
		return unit2;
	}

	private MapTile pickTile(final Squad squad) {
		MapTile pickCell = null;
		for (int i = 0; i < 3; ++i) {
			pickCell = District.pickCell(squad);
			if (isTileFree(pickCell)) {
				break;
			}
		}
		return pickCell;
	}

	private void orderMoveTo(final int targetX, final int targetY, final int interval) {
		sendCommand(new int[]{0, targetX, targetY, interval});
	}

	private void orderToggle(final int type, final boolean enable) {
		sendCommand(new int[]{6, type, enable ? 1 : 0});
	}

	private void applyBuilding(final Unit att) {
		if (mode != 3 && att != null) {
			final app.model.Unit att2 = att.getType();
			if (att2 != null) {
				// No gain while any unit of the party is still in tier 0 or 1
				if (owner != null && (homeIndex == 7 || homeIndex == 6)) {
					int i = 0;
					while (i < owner.units.size()) {
						if (((Unit2) owner.units.elementAt(i)).tier == 0
								|| ((Unit2) owner.units.elementAt(i)).tier == 1) {
							return;
						}
						++i;
					}
				}
				final int n = att2.gaugeGain;
				inspiration = Game.min(((att2.gaugeBonus != 0) ? Game.random(att2.gaugeBonus + 1) : 0) + n + inspiration, 100);
				if (inspiration == 100 && att2.traitId != -1) {
					final int num = att2.traitId;
					if (cooldowns[num] == -1) {
						cooldowns[num] = 0;
						game.skills[num].unlock();
						final int countTraits = countTraits();
						if (countTraits > game.bestTraitCount) {
							game.bestTraitCount = countTraits;
						}
					}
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
	private void applyEffect(final Unit att, final GroupRecord tremor) {
		int amount = 0;
		if (mode != 3) {
			int n;
			if (att != null) {
				final app.model.Unit data = att.getType();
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
					final Unit att2 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l = ((att2 != null) ? att2 : att).getType();
					if (baseAttack < l.getAttack(true)) {
						gain = (l.getAttack(true) - baseAttack) * (Game.random(4) + 6) / 100;
						if (gain <= 0) {
							gain = 0;
						}
					} else {
						gain = 0;
					}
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
					final Unit att3 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l2 = ((att3 != null) ? att3 : att).getType();
					int gain;
					if (baseDefense < l2.getDefense(true)) {
						gain = (l2.getDefense(true) - baseDefense) * (Game.random(4) + 6) / 100;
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
					final Unit att4 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l3 = ((att4 != null) ? att4 : att).getType();
					int gain;
					if (baseRange < l3.getRange(true)) {
						gain = (l3.getRange(true) - baseRange) * (Game.random(4) + 6) / 100;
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
					final Unit att5 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l4 = ((att5 != null) ? att5 : att).getType();
					int gain;
					if (baseSpeed < l4.getSpeed(true)) {
						gain = (l4.getSpeed(true) - baseSpeed) * (Game.random(4) + 6) / 100;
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
				if (tremor != null && tremor.width != 0 && tremor.height != 0) {
					n3 = tremor.width;
					if (tremor.height > 0) {
						n3 += ((tremor.height != 0) ? Game.random(tremor.height + 1) : 0);
					}
					if (n3 < 0) {
						n3 = 0;
					}
				} else {
					n3 = 0;
				}
				if (att != null) {
					final Unit att6 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l5 = ((att6 != null) ? att6 : att).getType();
					if (l5.recoveryBase != 0 || l5.recoveryBonus != 0) {
						int n6 = n3 + l5.recoveryBase;
						if (l5.recoveryBonus > 0) {
							n6 = ((l5.recoveryBonus != 0) ? Game.random(l5.recoveryBonus + 1) : 0) + n6;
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
					final Unit att7 = game.map.objectMarkerAt(att.column, att.row);
					final app.model.Unit l7 = ((att7 != null) ? att7 : att).getType();
					if (l7.statusBase != 0 || l7.statusBonus != 0) {
						int n7 = l7.statusBase;
						if (l7.statusBonus > 0) {
							n7 = ((l7.statusBonus != 0) ? Game.random(l7.statusBonus + 1) : 0) + n7;
						}
						if (n7 >= 0) {
							amount = n7;
						}
					}
				}
				if (amount > 0) {
					setPendingAction(amount);
				}
			}
		}
	}

	private void sendCommand(final int[] array) {
		if (batchIndex == -1) {
			animQueue.add(array);
		} else {
			animQueue.insert(array, batchIndex);
			++batchIndex;
		}
	}

	private void sendCommandAt(final int[] command, final int offsetX, final int offsetY) {
		sendCommand(new int[]{2, command[0], command[1], 0, 0, offsetX, offsetY});
	}

	// Steps toward (n, n2); returns true once the point is reached
	private boolean moveToward(final float n, final float n2, float n3) {
		boolean b = true;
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
			if (!(n6 < 0.25f)) {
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
				// The velocity for this step is stored in speedX and speed2. The method returns
				// false while the unit is still moving.
				speedX = direction.x * n3;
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
				final Unit2 unit = (Unit2) owner.units.elementAt(i);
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
			int memberIndex = Game.random(group.members.length);
			for (int i = 0; i < group.members.length; ++i) {
				final Item item = game.items[group.members[memberIndex]];
				if (item.category == 0) {
					return new Object[]{null, pickRandomTile()};
				}
				int buildingIndex = Game.random(owner.items.size());
				for (int j = 0; j < owner.items.size(); ++j) {
					final Unit building = (Unit) owner.items.elementAt(buildingIndex);
					final MapTile c2 = game.map.tiles[building.row][building.column];
					if (c2.hasFlag(256)) {
						boolean taken = false;
						for (int k = 0; k < owner.units.size(); ++k) {
							if (((Unit2) owner.units.elementAt(k)).nextCell == c2) {
								taken = true;
								break;
							}
						}
						if (!taken) {
							final app.model.Unit data = building.getType();
							if (data.category == item.category) {
								return new Object[]{data,
										game.map.tiles[building.row][building.column]};
							}
						}
					}
					buildingIndex = (buildingIndex + 1 + owner.items.size())
							% owner.items.size();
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
		handleEvent(0);
		target = null;
		final int[] ac2 = game.toTileCoords((int) posX, (int) posY);
		final MapTile cn = game.map.tiles[ac2[1]][ac2[0]];
		if (cn.overlay == null) {
			moveToNearestSlot(true);
		} else {
			final MapTile c3 = (MapTile) cn.overlay.tiles
					.elementAt(Game.random(cn.overlay.tiles.size()));
			actionSlot = c3.getType().id;
			startMove(1, c3.direction(), c3.col, c3.row);
		}
	}

	/** Step 11: the unit has reached its place at the destination and runs its command there. */
	private void waitTurn() {
		executeCommand();
	}

	/** Set by setActive (growth stages). */
	public boolean active;

	/**
	 * Step 25 of runCommands ends the action of a unit that is not active: one that no longer holds
	 * the facility its sequence works on (target, which step 33 releases at the sequence's end).
	 */
	private boolean isActive() {
		return this.target != null;
	}

	private void setActive(boolean active) {
		this.active = active;
	}

	// Step 9 of runCommands: a marker that does nothing when run.
	private void awaitArrival() {
		sendCommand(new int[]{9});
	}

	// A tile counts as reachable when the path search from the unit's tile reaches it.
	private boolean canReach(MapTile tile) {
		int[] here = game.toTile((int) this.posX, (int) this.posY);
		GameBoard board = game.board;
		int col = Game.clamp(here[0], 0, board.getWidth() - 1);
		int row = Game.clamp(here[1], 0, board.getHeight() - 1);
		int[][][] paths = board.findPathWithDirection(col, row, tile.col, tile.row, 0, 0, board.getWidth() - 1,
				board.getHeight() - 1, 0);
		return paths[tile.row][tile.col][0] != Integer.MAX_VALUE;
	}

	private float getSpeed() {
		return computeSpeed();
	}

	private void startAction(int type, int unit, int col, int row) {
		startMove(type, unit, col, row);
	}

	// Turns to the facility side the unit used (actionSlot).
	private void faceFront() {
		face(this.actionSlot);
	}

	// Drops a command whose facility is gone, as runCommands does when a link disappears.
	private void abandonCommand() {
		clearTargets();
		resetAnimation();
		handleEvent(0);
	}

	// Kind 7 is the waiting state a partner looks for at a spot.
	private void setWaiting(boolean waiting) {
		handleEvent(waiting ? 7 : 0);
	}

	// Places the unit afresh in its (new) district, as District.moveUnitsTo does. A facility's
	// sequence (flag 65536) cut here ends as its last steps would: the flag cleared, kind 0.
	public final void reset() {
		clearTargets();
		resetAnimation();
		if (BitUtils.testBits(this.flags2, 65536)) {
			this.flags2 = BitUtils.andNot(this.flags2, 65536);
			handleEvent(0);
		}
		refreshPosition();
	}

    private void queueMove(int i) {
        face(i);
    }

    /** Gives the unit the title (unitRecords) with this id, as an encounter win does (setFlag). */
    private void applyRecordIndex(int id) {
        setFlag(id);
    }

	// ---- members used by MapScreen and Unit2 (UNIT2)

	/** Read by step 12 of runCommands: 0 cancels the orders when there is no current action. */
	public int seekMode;
	/** Draw kind of the emote icon (game.addIcon). */
	public int iconType;
	/** Hearts still to come over mood, drawn while a type 5 popup shows. */
	public int moodGain;
	/** 3 marks the unit on the overview map. */
	public int status;
	/** The course a last-year student goes on to, or null. */
	public Weapon enrollment;
	/** Hour the unit acts at after kind 15, or -1 for any hour. */
	public int wakeHour = -1;
	public int relation;

	/** The unit's active window (isActiveAtHour) holds now, so it is time to go home. */
	private boolean checkState() {
		return isActiveAtHour(game.currentTime() / 3600);
	}

	/** Bit 262144 marks a unit that is moving out (registerPending). */
	private boolean isLeaving() {
		return BitUtils.testBits(this.flags2, 262144);
	}

	/** The outing is made, so the event points it needed are used up. */
	private void consume() {
		this.eventPoints = 0;
	}

	/** Rebuilds the partner candidates once the first two slots are empty, as restoreLinks does. */
	private void refreshFamily() {
		if (this.mode != 0 || this.tier != 4) {
			return;
		}
		for (int i = 0; i < this.children.length && i < 2; i++) {
			if (this.children[i] != null) {
				return;
			}
		}
		this.children = new Unit3[0];
		initPartners();
	}

	private void clearJob() {
		releaseJob();
	}

	/** The wage goes to the money rent is paid from (spendStamina). */
	public final void receiveSalary(int salary) {
		addStamina(salary);
	}

	/** A baby (tier 0) becomes an infant: tier 1, which getAgeIndex never gives. */
	public final void onAnniversary() {
		this.tier = 1;
		this.era = NpcRecord.ageCodes[this.tier];
		this.panelHeight = NpcRecord.getGenderOffset(this.era, this.tier);
	}

	// ---- members used by Unit2 (W7-UNIT)

	/** The turn counter updateTurn sets at the start of each turn. */
	public int counter;

	private void resetCounter(int value) {
		this.counter = value;
	}

	/** The unit's character record (getData), whose name the step-14 message shows. */
	private NpcRecord getInfo() {
		return getData();
	}

	/** The facility no longer keeps this unit among its visitors. */
	private void stopUsing(Unit facility) {
		if (facility != null) {
			facility.linked.remove(this);
		}
	}

	/** The unit leaves the facility it used (stopUsing); the caller resets the facility's busy state. */
	private void leaveFacility(Unit facility) {
		stopUsing(facility);
	}
}
