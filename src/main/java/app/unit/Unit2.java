package app.unit;

import app.game.Game;
import app.model.NpcRecord;
import java.util.Vector;
import ralrarex.android.graphics.metrics.ScreenMetrics;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;

/**
 * 游戏对象类，实现游戏内单位对象的各种行为
 */
public final class Unit2 extends Unit3 {

	private static Game game;

	public static final float PIXEL_SCALE = ScreenMetrics.scale(500.0F) / 2.23F;
	
	/**
	 * Four diagonal unit steps. Each entry is a quarter turn from the one before it.
	 */
	private static final int[][] dirOffsets = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

	private static Vector freeSprites = new Vector();
	private static Vector freeBlocks = new Vector();
	
	public int charId;
	public int currentAction;
	public int actionAmount;
	public Cell2D cell;
	public PathNode owner;
	public PathNode nextNode;
	public int actionType;
	public int actionPending;
	public PathNode previousNode;
	public float offsetX;
	public int timer;
	public float offsetY;
	private int effectTimer;
	private int moveTimer;
	private int idleTimer;
	private int blinkTimer;
	private ObjectList effectList;
	public int healthPoints;
	public float velocityX;
	public float velocityY;
	public int optType;
	public Building building;
	public Building targetBuilding;
	public Unit2 partner;
	public boolean active;
	public int armor;
	public int faith;
	public int hitCount;
	public int cooldown;
	public int nextCell;
	public int cooldown3;
	public int stepCount;
	public int prevX;
	public int prevY;
	public int prevZ;
	public int x;
	public int y;
	public int z;
	private int frameIndex = 0;
	private int frameCount = 0;
	private float[][] pathPoints;
	public int[][] frameData;
	public ObjectList animation;
	public int equipIndex;
	public ObjectList attackTarget;
	public int attackState;
	public int attemptCount;
	public ObjectList pendingTargets;
	public int actionId;
	public int targetUnitId;
	public int targetBuildingId;
	public int targetItemId;
	public int routeIndex;
	public int waitIndex;
	public int actionProgress;
	public int actionStep;
	public ObjectList actionQueue;
	private int[] lastPosition;
	private int cooldown2;
	public int targetIndex;
	private int batchIndex;
	public int facing;
	public ObjectList animQueue;
	public Unit2 leader;
	public Unit3 dam;
	public Unit3 follower;
	public Unit2[] children2;
	public int homeIndex;
	public int homeIndex2;
	public int homeSlot;
	public int[] cooldowns;
	public int attackResult;
	public int flags2;
	public int[] costs;
	public int kills;
	public int spawnDelay;

	/**
	 * Skips all NPC-record setup, so animQueue, cooldowns and costs stay null and facing stays 0.
	 */
	public Unit2() {
		pathPoints = new float[2][2];
		frameData = new int[3][10];
		animation = new ObjectList();
		equipIndex = -1;
		attackTarget = new ObjectList();
		attackState = 0;
		attemptCount = 0;
		pendingTargets = null;
		actionId = -1;
		targetUnitId = -1;
		targetBuildingId = -1;
		targetItemId = -1;
		routeIndex = -1;
		waitIndex = -1;
		actionProgress = 0;
		actionStep = 0;
		actionQueue = new ObjectList();
		lastPosition = new int[2];
		// game is static, so every new unit reassigns the one shared reference.
		game = Game.getInstance();
		cooldown2 = -1;
		targetIndex = -1;
		batchIndex = -1;
	}

	public Unit2(int type, int slotIndex) {
		super(type, slotIndex);

		pathPoints = new float[2][2];
		frameData = new int[3][10];
		animation = new ObjectList();
		equipIndex = -1;
		attackTarget = new ObjectList();
		attackState = 0;
		attemptCount = 0;
		pendingTargets = null;
		actionId = -1;
		targetUnitId = -1;
		targetBuildingId = -1;
		targetItemId = -1;
		routeIndex = -1;
		waitIndex = -1;
		actionProgress = 0;
		actionStep = 0;
		actionQueue = new ObjectList();
		lastPosition = new int[2];
		game = Game.getInstance();

		// Reads dataIndex as the Unit3 constructor left it. game must already be set above, and an
		// index outside npcRecords throws ArrayIndexOutOfBoundsException.
		NpcRecord npcInfo = game.npcRecords[this.dataIndex];
		targetIndex = -1;
		cooldown2 = -1;
		facing = 2;
		animQueue = new ObjectList();
		batchIndex = -1;
	
		// These calls run before leader, children2, cooldowns and costs are assigned below, so
		// they still see those fields as null.
		this.clearTargets();
		this.handleEvent(15);
		
		this.leader = null;
		this.children = new Unit2[0];
		this.dam = null;
		this.follower = null;
		this.children2 = new Unit2[0];
		this.homeIndex = npcInfo.age;
		// Must come after the homeIndex assignment, which selects the ageRecords entry.
		this.maxOwnedUnique = game.ageRecords[this.homeIndex].getMaxOwnedUnique();
		this.homeIndex2 = -1;
		this.homeSlot = -1;
		cooldowns = new int[game.skillRecords.length];
		
		// One slot per skill record, and every slot starts at -1.
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = -1;
		}
		this.homeIndex2 = -1;
		attackResult = -1;
		// attackResult stays -1 unless mode is not 3 and tier is at least 3. Only then is bit 24
		// (16777216) of flags2 set.
		if (mode != 3 && tier >= 3) {
			attackResult = game.findAttackResult(baseAttack, baseRange, baseDefense, baseSpeed).x;
			flags2 = BitUtils.or(flags2, 16777216);
		}
		costs = new int[game.costRecords.length];
		
		this.kills = game.findKillRecord(this).x;
		
		// Runs after attackResult, costs and kills are filled in.
		if (mode == 0 && tier == 4) {
			this.initPartners();
		}
		spawnDelay = 50;
	}

}
