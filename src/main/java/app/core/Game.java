package app.core;

import app.billing.ItemInfo;
import app.model.Achievement;
import app.model.ActionRecord;
import app.model.Badge;
import app.model.BaseRecord;
import app.model.Building;
import app.model.Building2;
import app.model.CardRecord;
import app.model.Event;
import app.model.EventRecord;
import app.model.Festival;
import app.model.Follower;
import app.model.Furniture;
import app.model.Gift;
import app.model.GroupRecord;
import app.model.Item;
import app.model.ItemRecord;
import app.model.Mission;
import app.model.NpcRecord;
import app.model.Pet;
import app.model.Dialog;
import app.model.Quest;
import app.model.QuestRecord;
import app.model.Region;
import app.model.Reward;
import app.model.Skill;
import app.model.StageRecord;
import app.model.UnitRecord;
import app.model.UnitType;
import app.model.Weapon;
import app.screen.FrameTimer;
import app.unit.Creature;
import app.unit.District;
import app.unit.Encounter;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.Progress;
import app.unit.SaveRecord;
import app.unit.Slot;
import app.unit.Squad;
import app.unit.Unit;
import app.unit.Unit2;
import app.unit.Unit3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.data.ResourceLocator;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.Crc32;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.SaveDecoder;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

/**
 * The one game-state object: the profile record (record 0 of store 0), the game-state record (save
 * slots 1-2, auto-saves 3-4), the tables BootForm loads, the sprite sets, the board and the live
 * lists, plus the helpers every screen shares. Created lazily; the constructor needs no Context.
 */
public final class Game {

    // ------------------------------------------------------------------ access

    private static Game instance;

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    public static Game create() {
        return getInstance();
    }

    /** FrameTimer stores the rate plus one, so 20 gives its default interval of 21. */
    public int frameRate = 20;

    // ------------------------------------------------------------------ value records

    /** Record 0 of store 0: int values, long scores, texts (slot summaries, error log, user id). */
    static final int[] profileInts = new int[32];
    static final long[] profileLongs = new long[4];
    static final String[] profileTexts = new String[16];

    /** Default contents of a game save (date, cursor, hint bits, options; money; town name). */
    public static final SaveDecoder[] saveFormat = new SaveDecoder[0];
    public static final int[] saveTypes = new int[48];
    static {
        // value 32 (the reserved room) and value 43 (the unit waiting for a command) start as none
        saveTypes[32] = saveTypes[43] = -1;
        // value 39, the save's format: 3 and later saves carry a resident's extraFlags (Unit2.load)
        saveTypes[39] = 3;
    }
    /** A new game's longs: [0] its money, what the first placements are paid from. */
    public static final long[] saveLengths = new long[] { 100, 0 };
    public static final String[] saveOffsets = new String[] { "" };
    public static final byte[][] saveDefaults = new byte[4][];

    public SaveDecoder profile;
    public SaveDecoder config;
    public SaveDecoder saveData;
    public SaveDecoder rankData;

    public SaveDecoder state;
    public SaveDecoder settings;
    public SaveDecoder status;
    public SaveDecoder data;
    public SaveDecoder registers;
    public SaveDecoder camera;
    public SaveDecoder variables;
    public SaveDecoder counters;
    public SaveDecoder clock;
    public SaveDecoder progress;
    public SaveDecoder rng;
    public SaveDecoder unlocks;

    /** Non-null once the save exists (Main's crash handler uses it). */
    public Object gameData;

    /** The slot the current game is saved to: 1-2 are save slots, 3-4 the auto-saves. */
    public int saveSlot = 1;

    private Game() {
        this.profile = new SaveDecoder(saveFormat, profileInts, profileLongs, profileTexts, new byte[0][]);
        this.config = this.saveData = this.rankData = this.profile;
        this.setState(newState());
        resetProfile();
    }

    private static SaveDecoder newState() {
        return new SaveDecoder(saveFormat, saveTypes, saveLengths, saveOffsets, saveDefaults);
    }

    private void setState(SaveDecoder record) {
        this.state = this.settings = this.status = this.data = this.registers = this.camera = record;
        this.variables = this.counters = this.clock = this.progress = this.rng = this.unlocks = record;
    }

    /** Empty slots have the date -1; the error log starts as "". */
    public void loadDefaults() {
        resetProfile();
        this.gameData = this.profile;
    }

    private void resetProfile() {
        for (int i = 0; i < this.profile.values.length; i++) {
            this.profile.values[i] = 0;
        }
        for (int i = 0; i < this.profile.texts.length; i++) {
            this.profile.texts[i] = "";
        }
        for (int i = 0; i < this.profile.longs.length; i++) {
            this.profile.longs[i] = 0L;
        }
        for (int i = 6; i <= 9; i++) {
            this.profile.values[i] = -1;
        }
        this.profile.values[3] = 3;
        this.profile.values[4] = 3;
        this.profile.texts[0] = "";
        this.profile.texts[1] = "";
    }

    // ------------------------------------------------------------------ save and load (store 0)

    public boolean isLoaded() {
        ResourceLocator store = ResourceLocator.open(0);
        try {
            return store.count() >= 5;
        } finally {
            ResourceLocator.close();
        }
    }

    /** Writes the profile record (record 0). */
    public void save() {
        ResourceLocator store = ResourceLocator.open(0);
        try {
            store.write(0, this.profile.toBytes());
        } finally {
            ResourceLocator.close();
        }
    }

    /** Writes the game-state record to its slot, or to the auto-save slot, and its summary. */
    public void save(boolean auto) {
        int slot = auto ? 3 + (this.saveSlot - 1) % 2 : this.saveSlot;
        SaveDecoder s = this.state;
        s.blobs[0] = this.seenFlags;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            this.board.save(out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        s.blobs[1] = out.toByteArray();
        s.blobs[2] = saveResidents();
        s.blobs[3] = saveTables();
        ResourceLocator store = ResourceLocator.open(0);
        try {
            store.write(slot, s.toBytes());
        } finally {
            ResourceLocator.close();
        }
        int idx = (slot >= 3 ? 1 : 0) * 2 + (slot - 1) % 2;
        this.profile.values[6 + idx] = s.values[0] * 100 * 100 + s.values[1] * 100 + s.values[2];
        this.profile.texts[4 + (idx / 2) * 4 + idx % 2] = String.valueOf(s.longs[0]);
        this.profile.texts[2 + (idx / 2) * 4 + idx % 2] = s.texts[0];
        save();
    }

    /** Reads the profile record; a store without it keeps the defaults. */
    public void loadProfile() {
        ResourceLocator store = ResourceLocator.open(0);
        try {
            byte[] bytes = store.count() > 0 ? store.read(0) : null;
            if (bytes != null && bytes.length > 0) {
                this.profile.decode(bytes);
                this.gameData = this.profile;
            }
        } finally {
            ResourceLocator.close();
        }
    }

    /** Loads a game save (slot 1-4) into the game-state record. */
    public boolean loadGame(int slot) {
        byte[] bytes = ResourceLocator.getFrames(0, slot);
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        SaveDecoder s = newState();
        s.decode(bytes);
        setState(s);
        this.saveSlot = slot;
        if (s.blobs[0] != null) {
            this.seenFlags = s.blobs[0];
        }
        return true;
    }

    public static void save(OutputStream out, ObjectList list) {
        DataIo.writeInt(out, list.size);
        for (int i = 0; i < list.size; i++) {
            int[] e = (int[]) list.elements[i];
            DataIo.writeInt(out, e.length);
            for (int j = 0; j < e.length; j++) {
                DataIo.writeInt(out, e[j]);
            }
        }
    }

    public static ObjectList load(InputStream in) {
        ObjectList list = new ObjectList();
        int n = DataIo.readInt(in);
        for (int i = 0; i < n; i++) {
            int[] e = new int[DataIo.readInt(in)];
            for (int j = 0; j < e.length; j++) {
                e[j] = DataIo.readInt(in);
            }
            list.add(e);
        }
        return list;
    }

    /** The user id (profile text 12) is known. */
    public boolean isLoggedIn() {
        return this.profile.texts[12].length() > 0;
    }

    public String getUserId() {
        return this.profile.texts[12];
    }

    /** Asks the server for a new user id; null when it gives none. */
    public String readSaveName() throws java.io.IOException {
        byte[] body = ralrarex.android.io.HttpClient.request(AppConfig.makeUserIdUrl, null, true);
        String id = body == null ? "" : new String(body).trim();
        return id.length() == 0 || id.startsWith("NG") ? null : id;
    }

    public void setSaveName(String name) {
        this.profile.texts[12] = name;
        save();
    }

    /** Shown only while the debug flag of UiManager is set (Main checks it). */
    public void debugMessage(String text) {
        MessageDialog dialog = new MessageDialog(2, "DEBUG");
        dialog.setMessage(text);
        dialog.show();
    }

    /** Sends a usage counter ("boot", "first_boot") to the counter URL. */
    public void logEvent(String name) throws java.io.IOException {
        ralrarex.android.io.HttpClient.request(AppConfig.counterUrl + "&c=" + name + "&userid=" + getUserId(), null, true);
    }

    public String deviceName = android.os.Build.MODEL;
    public boolean bootDone;
    public Object playerIndex;
    public static boolean autoSave;

    // ------------------------------------------------------------------ ranking (profile longs: 0 best
    // score, 1 submitted score, 2 best funds, 3 submitted funds; texts 0-1 their labels)

    public long getScore() {
        return this.state.longs[1];
    }

    public long getFunds() {
        return this.state.longs[0];
    }

    public long getBestScore() {
        return this.profile.longs[0];
    }

    public long getBestFunds() {
        return this.profile.longs[2];
    }

    public void setBestScore(long v) {
        this.profile.longs[0] = v;
    }

    public void setBestFunds(long v) {
        this.profile.longs[2] = v;
    }

    public void submitScore(long v) {
        this.profile.longs[1] = v;
    }

    public void submitFunds(long v) {
        this.profile.longs[3] = v;
    }

    public void saveScores() {
        save();
    }

    /** Pending profile changes are written once a frame. */
    private boolean profileDirty;

    public void flushPending() {
        if (this.profileDirty) {
            this.profileDirty = false;
            save();
        }
    }

    public boolean isOffline() {
        return !isNetworkEnabled();
    }

    /** kind 0 score, 1 funds; registers value for the user. */
    public String buildRankUrl(String kind, String value, String page) {
        return AppConfig.registScoreUrl + param("&kind=", kind) + param("&score=", value) + param("&page=", page)
                + param("&userid=", getUserId());
    }

    /** period 0-3 day/week/month/all; page 0 top, -1 the user's own page. */
    public String buildPageUrl(String kind, String period, String page) {
        return AppConfig.rankingUrl + param("&kind=", kind) + param("&term=", period) + param("&page=", page)
                + param("&userid=", getUserId());
    }

    private static String lastError = "";

    public static String getLastError() {
        return lastError;
    }

    public static String formatScore(long v) {
        String s = String.valueOf(v);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0 && s.charAt(i - 1) != '-') {
                b.append(',');
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ network and friends

    public String userCode = "";
    private boolean serverDown;

    public static String param(String name, String value) {
        return name + value;
    }

    /** {key, salt}: the salt is the name plus a random number, the key its checksum. */
    public static String[] getKeyPair(String name) {
        String salt = name + random.nextInt(Integer.MAX_VALUE);
        return new String[] { String.valueOf(Crc32.checksum(salt.getBytes())), salt };
    }

    public boolean isBlocked() {
        return this.serverDown;
    }

    public boolean isNetworkEnabled() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) IApplication.getInstance()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void onServerError() {
        this.serverDown = true;
    }

    public boolean isCodeInvalid() {
        return this.userCode == null || this.userCode.length() == 0;
    }

    public void refreshUserCode() {
        this.userCode = friends.FriendManager.getInstance().store.texts[0];
    }

    // ------------------------------------------------------------------ billing

    public Vector itemQueue = new Vector();
    /** Purchased items are shown only once the map is up. */
    public static boolean itemQueueEnabled;

    public void onItemPurchased(ItemInfo item) {
        this.itemQueue.addElement(item);
    }

    public static boolean isActive() {
        return instance != null && instance.board != null && itemQueueEnabled;
    }

    /** True while this task is the one in front. */
    public static boolean isActive(Task task) {
        return FrameTimer.getInstance().top() == task;
    }

    public static boolean isAdAvailable() {
        return AppConfig.adsEnabled && !ralrarex.android.ads.AdBannerView.visible;
    }

    public static boolean isBannerValid(MenuEntry[] banners, int i) {
        return banners[i] != null && (banners[i].code != 0 || AppConfig.adsEnabled);
    }

    public static void showAds() {
        ralrarex.android.ads.AdBannerView.visible = true;
    }

    // ------------------------------------------------------------------ keys

    /** Code n is pressed when a soft key showing labels[n] (as the frame's input was sampled) went down; a soft key with no label is off. */
    public static boolean isKeyPressed(int code) {
        UiManager ui = UiManager.getInstance();
        return labels[code].length() > 0 && (ui.isKeyPressed(UiManager.KEY_SOFT1) && labels[code].equals(ui.getKeyTexts()[0])
                || ui.isKeyPressed(UiManager.KEY_SOFT2) && labels[code].equals(ui.getKeyTexts()[1]));
    }

    // ------------------------------------------------------------------ value helpers

    private static final Random random = new Random();

    /** A random int in [0, n). */
    public static int random(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static int pickOne(int[] values) {
        return values[random(values.length)];
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static long clamp(long v, long lo, long hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int clamp(int v, int hi) {
        return min(v, hi);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int indexOf(int[] values, int v) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public static int rangeStart(int a, int b) {
        return min(a, b);
    }

    public static int rangeEnd(int a, int b) {
        return max(a, b);
    }

    /** Eases a zoom step: t in 0..1 gives 1..2. */
    public static float scaleFactor(float t) {
        return 1.0f + (t < 0 ? 0 : t > 1 ? 1 : t);
    }

    // ------------------------------------------------------------------ table parsing

    /** "a,b,c" gives {a, b, c}; an empty column gives an empty array. */
    public static int[] parseIntArray(String s) {
        if (s == null || s.length() == 0) {
            return new int[0];
        }
        String[] parts = StringUtil.split(s, ",", true);
        int[] r = new int[parts.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = Integer.parseInt(parts[i].trim());
        }
        return r;
    }

    /** Rows separated by '&', cells by ',' (the format of Region.parseGrid). */
    public static int[][] parseIntTable(String s) {
        if (s == null || s.length() == 0) {
            return new int[0][];
        }
        String[] rows = StringUtil.split(s, "&", true);
        int[][] r = new int[rows.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = parseIntArray(rows[i]);
        }
        return r;
    }

    public static int[][] parseIntGrid(String s) {
        return parseIntTable(s);
    }

    public static int[] parseCosts(String s) {
        return parseIntArray(s);
    }

    /** Table slots BootForm fills: returns the table sized to the rows read so far for this id. */
    private static final Object[][] tables = new Object[32][];

    public static Object[] fitArray(Object[] table, int tableId) {
        int n = 0;
        while (n < table.length && table[n] != null) {
            n++;
        }
        Object[] r = (Object[]) Array.newInstance(table.getClass().getComponentType(), n);
        System.arraycopy(table, 0, r, 0, n);
        tables[tableId] = r;
        return r;
    }

    private static int loadTicks;

    /** One loading step: lets the UI thread breathe between tables. */
    public static void progress() {
        loadTicks++;
        Thread.yield();
    }

    /** Reads the map header line "columns,rows". */
    public static int headerColumns;
    public static int headerRows;

    public static void loadHeader(String line) {
        int[] v = parseIntArray(line);
        headerColumns = v[0];
        headerRows = v[1];
    }

    // ------------------------------------------------------------------ grid and screen
    // Tiles are diamonds: grid (gx, gy) sits at screen (gx*20 - gy*20, gx*10 + gy*10).

    public static int toScreenX(int gx, int gy) {
        return gx * 20 - gy * 20;
    }

    public static int toScreenY(int gx, int gy) {
        return gx * 10 + gy * 10;
    }

    public int[] toScreen(int gx, int gy) {
        return new int[] { toScreenX(gx, gy), toScreenY(gx, gy) };
    }

    public int[] toScreen(int gx, int gy, int elevation) {
        return new int[] { toScreenX(gx, gy), toScreenY(gx, gy) - elevation };
    }

    /** Screen point to grid cell (inverse of toScreen). */
    public int[] toTile(int x, int y) {
        int a = 2 * y + x;
        int b = 2 * y - x;
        return new int[] { floorDiv(a, 40), floorDiv(b, 40) };
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    public int toGrid(int x, int y) {
        return toTile(x, y)[0];
    }

    public static int tileDistance(int x, int y) {
        return Math.abs(x) + Math.abs(y);
    }

    /** Directions 0-3: the four neighbours, clockwise from up-right. */
    public static final int[][] directionOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    public static final int[][] neighborOffsets = directionOffsets;
    public static final int[][] NEIGHBOUR_OFFSETS = directionOffsets;
    public static final int[][] PATH_OFFSETS = directionOffsets;
    /** Wall bit of each path direction. */
    public static final int[] PATH_DIRECTIONS = { 0, 1, 2, 3 };

    public static int reverseDirection(int d) {
        return (d + 2) % 4;
    }

    public static int sideOf(int d) {
        return d % 2;
    }

    public static int slotDirection(int slot) {
        return slot % 2;
    }

    public MapTile neighborTile(int col, int row, int d) {
        int c = col + directionOffsets[d][0];
        int r = row + directionOffsets[d][1];
        return this.board.isValid(c, r) ? this.board.tiles[r][c] : null;
    }

    /** Whether a walk may step from (col, row) to its neighbour in direction d: no wall on that side. */
    public boolean isOpen(int col, int row, int d) {
        MapTile t = neighborTile(col, row, d);
        return t != null && !BitUtils.testBits(this.board.tiles[row][col].linkMask, 1 << PATH_DIRECTIONS[d]);
    }

    /** Whether chip type type may go at (x, y) where a walk reaches it: placeable, with an open side. */
    public boolean isReachable(int type, int x, int y) {
        if (!canPlaceAt(type, x, y)) {
            return false;
        }
        for (int d = 0; d < 4; d++) {
            if (isOpen(x, y, d)) {
                return true;
            }
        }
        return false;
    }

    /** The cells where chip type type may go as decor (mode 7): placeable (canPlaceAt), their top layer free. */
    public Vector collectTiles(int type) {
        Vector r = getCandidates(type);
        for (int i = r.size() - 1; i >= 0; i--) {
            if (((MapTile) r.elementAt(i)).getTopType() != null) {
                r.removeElementAt(i);
            }
        }
        return r;
    }

    /** The tiles of the start tile's district reached from it without leaving minX..maxX, minY..maxY (District.rebuildGroups' squads). */
    public Vector collectRegion(int col, int row, int minX, int minY, int maxX, int maxY) {
        Vector r = new Vector();
        r.addElement(this.board.tiles[row][col]);
        for (int i = 0; i < r.size(); i++) {
            MapTile t = (MapTile) r.elementAt(i);
            for (int d = 0; d < 4; d++) {
                MapTile n = isOpen(t.col, t.row, d) ? neighborTile(t.col, t.row, d) : null;
                if (n != null && n.overlay == t.overlay && n.col >= minX && n.col <= maxX && n.row >= minY && n.row <= maxY && !r.contains(n)) {
                    r.addElement(n);
                }
            }
        }
        return r;
    }

    public MapTile[] toTileArray(Vector v) {
        MapTile[] r = new MapTile[v.size()];
        v.copyInto(r);
        return r;
    }

    /** The centre point (tilePosition) of the board's tile nearest to (col, row). */
    public int[] clampToMap(int col, int row) {
        return tilePosition(clamp(col, 0, this.board.getWidth() - 1), clamp(row, 0, this.board.getHeight() - 1));
    }

    // ------------------------------------------------------------------ tables BootForm.loadData fills

    public Region[] regions = new Region[0];
    public Building[] buildings = new Building[0];
    public NpcRecord[] npcs = new NpcRecord[0];
    public app.model.Unit[] unitTypes = new app.model.Unit[0];
    public UnitType[] units2 = new UnitType[0];
    public Follower[] followers = new Follower[0];
    public Pet[] petTable = new Pet[0];
    public ItemRecord[] itemRecords = new ItemRecord[0];
    public GroupRecord[] groups = new GroupRecord[0];
    public StageRecord[] stages = new StageRecord[0];
    public Item[] items = new Item[0];
    public ActionRecord[] actions = new ActionRecord[0];
    public QuestRecord[] quests = new QuestRecord[0];
    public Event[] eventDefs = new Event[0];
    public Mission[] missions = new Mission[0];
    public Weapon[] weapons = new Weapon[0];
    public Gift[] gifts = new Gift[0];
    public UnitRecord[] unitRecords = new UnitRecord[0];
    public Achievement[] achievements = new Achievement[0];
    public Festival[] festivals = new Festival[0];
    public Furniture[] furniture = new Furniture[0];
    public Building2[] buildings2 = new Building2[0];
    public Reward[] rewardsList = new Reward[0];
    public Badge[] badges = new Badge[0];
    public EventRecord[] rewards = new EventRecord[0];
    public CardRecord[] cards = new CardRecord[0];
    public Skill[] skills = new Skill[0];
    public Quest[] quests2 = new Quest[0];
    public Dialog[] dialogs = new Dialog[0];
    /** The story events (events.txt): the same table as regions, set with it. */
    public Region[] events = this.regions;

    public String[] manualLines;
    public static String[] talkLines;
    public String[] eventMessages;
    public String[] notes;
    public String[] charaLines;
    public int[] newsIds;
    public String[] newsTitles;
    public String[] newsBodies;

    /** Owned count per unit type, kept by UnitType.incrementCount. */
    public int[] ownedCounts = new int[256];

    // ------------------------------------------------------------------ sprite sets

    public SpriteGroup gaugeGroup;
    public SpriteGroup titleSprite;
    public SpriteGroup infoSprite;
    public SpriteGroup menuSprite;
    public SpriteGroup iconSprite;
    public SpriteGroup boxSprite;
    public SpriteGroup panelSprite;
    public SpriteGroup buttonSprite;
    public SpriteGroup frameSprite;
    public SpriteGroup bannerSprite;
    public SpriteGroup cursorSprite;
    public SpriteGroup tabSprite;
    public SpriteGroup labelSprite;
    public SpriteGroup hintSprite;
    public SpriteGroup footerSprite;
    /** sprites is the shared sheet; the other names are the per-screen sheets BootForm loads. */
    public SpriteGroup sprites;
    public SpriteGroup uiSprites;
    public SpriteGroup mapSprites;
    public SpriteGroup frameSprites;
    public SpriteGroup unitSprites;
    public SpriteGroup images;
    public SpriteGroup icons;
    public SpriteGroup assets;
    public SpriteGroup uiAssets;
    public SpriteGroup smallSprites;
    public SpriteGroup tilesets;
    public SpriteGroup effectSprites;
    public SpriteGroup commonSprites;
    public SpriteGroup waterSprites;
    /** The order records (groups) as a unit's equipIndex picks its use animation from them. */
    public GroupRecord[] animations = this.groups;
    public Image headerImage;
    public Image previewImage;
    public Canvas previewCanvas;
    public static FontMetrics defaultFont = new FontMetrics();

    /** Group slots of the gauge set that start hidden and shown, and the sprite-set ids. */
    public static final int[] hiddenSlots = { 1, 2 };
    public static final int[] shownSlots = { 0 };
    public static final int[][] spriteIds = { { 1, 4, 6, 7, 8, 10 }, { 11, 12, 13, 14, 15, 20 } };

    // ------------------------------------------------------------------ board, districts, units

    /** board, map and world are the one board. */
    public GameBoard board;
    public GameBoard map;
    public GameBoard world;

    public void setBoard(GameBoard b) {
        this.board = this.map = this.world = b;
    }

    public Vector districts = new Vector();
    /** Live residents and visitors (app.unit.Unit2). */
    public Vector units = new Vector();
    public Vector waitingUnits = new Vector();
    public Vector archivedUnits = new Vector();
    public Vector extras = new Vector();
    public Vector trainers = new Vector();
    public Vector progressList = new Vector();
    public Vector scheduled = new Vector();
    /** districts, as a tile saves its owner's index (MapTile.save) and a unit reads it back (Unit2.restoreLinks). */
    public Vector highlights = this.districts;
    public Vector markers = new Vector();
    public Vector markedCells = new Vector();
    public Vector effects = new Vector();
    public Vector popups = new Vector();
    public Vector openings = new Vector();
    /** Event panels waiting to be shown: int[] {event index, frame}. */
    public Vector eventQueue = new Vector();
    public Vector noticeQueue = new Vector();
    public Vector roomQueue = new Vector();
    public Vector visitors = new Vector();
    public Vector rentEntries = new Vector();
    public Vector actionQueue = new Vector();
    public Vector extraUnits = new Vector();

    public District selectedDistrict;
    public Encounter activeEncounter;

    public int popupId;
    public String popupText;
    public int popupX;
    public int popupY;
    /** The canvas of the map's 25-px status strip (headerImage); buildPreview sets it. */
    public Canvas panelId;
    public int achievementCount;
    public int completedQuests;
    public int unlockedSkills;
    public int unlockedRecipes;
    public int ownedItems;
    public int populationCount;
    public int residentCount;
    public int visitorCount;
    public int maxStrength;
    public int maxIntellect;
    public int maxCharm;
    public int maxStamina;
    public int peakFlags;
    public int peakFlagsUnique;
    public int bestTraitCount;
    public int[] inventory = new int[256];
    public int[] stock = new int[256];
    public int[] harvestCounts = new int[64];
    public int[][] tileMap;
    public long[][][] usage = new long[2][12][8];

    // ------------------------------------------------------------------ colours and labels

    public static final int textColor = Canvas.rgb(0, 0, 0);
    public static final int nameColor = Canvas.rgb(255, 255, 255);
    public static final int lineColor = Canvas.rgb(255, 255, 255);
    public static final int highlightColor = Canvas.rgb(255, 0, 0);
    public static final int positiveColor = Canvas.rgb(0, 112, 255);
    public static final int negativeColor = Canvas.rgb(255, 0, 0);
    public static final int affordableColor = Canvas.rgb(0, 112, 255);
    public static final int alertColor = Canvas.rgb(255, 0, 0);
    public static final int colorNormal = Canvas.rgb(255, 255, 255);
    public static final int colorHighlight = Canvas.rgb(255, 255, 0);
    public static final int colorCursor = Canvas.rgb(255, 0, 0);

    /**
     * Soft-key labels. A screen shows the pair its mode names, and the screens test the key
     * showing label n as isKeyPressed(n): 0 is no key, 1 the title's site key (a StatusOverlay mode
     * name), 3 back, 7 and 8 the map's menu and cancel command, 9 and 10 the ranking's own-rank and
     * list pages, 16 rotate, 22 the friend form's rename. titles (BootForm), screenNames
     * (StatusOverlay compares the right label with 3) and optionLabels (RankForm) are this table.
     */
    public static String[] labels = { "", "site", "", "返回", "", "", "", "菜单", "取消", "自己排名", "排名", "", "", "", "", "",
            "旋转", "", "", "", "", "", "改名" };
    public static String[] statusLabels = new String[0];
    public static String[] titles = labels;
    public static String[] screenNames = labels;
    public static String[] optionLabels = labels;
    public static String[] messageIds = new String[0];
    public static final int[] slotBounds = { 0, 1, 2, 3, 4 };

    // ------------------------------------------------------------------ events, messages, tutorials

    /** One bit per event id: set the first time the event (message, tutorial, unlock) is shown. */
    private byte[] seenFlags = new byte[128];

    public boolean hasEvent(int id) {
        return (this.seenFlags[id >> 3] & (1 << (id & 7))) != 0;
    }

    /**
     * Marks the event seen and queues its message: evtmsgs.txt line id, with the tab-separated text
     * filling its placeholders; args carry the unit or tile it concerns.
     */
    public void fireEvent(int id, String text, int[] args) {
        this.seenFlags[id >> 3] |= (byte) (1 << (id & 7));
        String message = id < this.eventMessages.length ? this.eventMessages[id] : "";
        if (text != null) {
            message = StringUtil.format(message, text);
        }
        this.noticeQueue.addElement(new Object[] { new Integer(id), message, args });
    }

    public void showMessage(String text) {
        this.noticeQueue.addElement(new Object[] { new Integer(-1), text, null });
    }

    public boolean isEventRunning() {
        return this.noticeQueue.size() > 0;
    }

    /** Takes the shown notice (the newest, which drawFooter draws) off the queue. */
    public void clearMessage() {
        this.noticeFrames = 0;
        if (this.noticeQueue.size() > 0) {
            this.noticeQueue.removeElementAt(this.noticeQueue.size() - 1);
        }
    }

    /** fireEvent and hasEvent under the names the map calls them. */
    public void showEvent(int id, String text, int[] args) {
        fireEvent(id, text, args);
    }

    public boolean hasShown(int id) {
        return hasEvent(id);
    }

    // ------------------------------------------------------------------ money and time
    // state: values[0] year, [1] month, [2] day, [3] seconds of the day; longs[0] money.

    public void spend(int amount) {
        this.state.longs[0] -= amount;
    }

    public void earn(int amount) {
        this.state.longs[0] += amount;
    }

    /** earn and logTransaction under the names a contest's prize (Building2.apply) calls. */
    public void addCoins(int amount) {
        earn(amount);
    }

    public void adjustResource(int kind, int category, int amount) {
        logTransaction(kind, category, amount);
    }

    /** Book entry: kind (0 income, 1 expense), category, amount, summed per month in usage. */
    public void logTransaction(int kind, int category, int amount) {
        this.usage[kind][this.state.values[1] % 12][category % 8] += amount;
    }

    public int currentTime() {
        return this.state.values[3];
    }

    public int dayCount() {
        return this.state.values[2];
    }

    public static int toTotalSeconds(int time) {
        return time % 86400;
    }

    /** Night runs from 18:00 to 6:00. */
    public static boolean isNight(int seconds) {
        int h = seconds / 3600 % 24;
        return h >= 18 || h < 6;
    }

    public static boolean isMorning(int seconds) {
        int h = seconds / 3600 % 24;
        return h >= 6 && h < 10;
    }

    public boolean isNight() {
        return isNight(this.state.values[3]);
    }

    public boolean isDaytime() {
        return !isNight();
    }

    /** Saturdays and Sundays, counting day 0 of month 0 of year 0 (a new game's first day) as a Monday. */
    public boolean isHoliday() {
        int days = (this.state.values[0] * 4 + this.state.values[1]) * 2 + this.state.values[2];
        return days % 7 >= 5;
    }

    /** The time of day in seconds (values[3]), as the status strip and the residents read it. */
    public int elapsedSeconds() {
        return this.state.values[3];
    }

    // ------------------------------------------------------------------ units and districts

    public Unit2 findById(int id) {
        for (int i = 0; i < this.units.size(); i++) {
            Unit2 u = (Unit2) this.units.elementAt(i);
            if (u.uid == id) {
                return u;
            }
        }
        return null;
    }

    public void releaseUnit(Unit3 unit) {
        this.units.removeElement(unit);
        this.waitingUnits.removeElement(unit);
        this.extras.removeElement(unit);
    }

    public void moveOut(Unit2 unit) {
        for (int i = 0; i < this.districts.size(); i++) {
            ((District) this.districts.elementAt(i)).removeUnit(unit);
        }
        releaseUnit(unit);
        this.archivedUnits.addElement(unit);
    }

    public int countResidents() {
        int n = 0;
        for (int i = 0; i < this.districts.size(); i++) {
            n += ((District) this.districts.elementAt(i)).units.size();
        }
        return n;
    }

    public int countVisitors() {
        return this.visitors.size();
    }

    public int countPopulation() {
        return countResidents() + countVisitors();
    }

    public int countAchievements() {
        int n = 0;
        for (int i = 0; i < this.achievements.length; i++) {
            if (this.achievements[i].unlocked) {
                n++;
            }
        }
        return n;
    }

    /** Number shown for a district: its index in districts, plus one. */
    public String nameOf(District district) {
        return district.getLabel();
    }

    public int getRoomNumber(District district) {
        return this.districts.indexOf(district) + 1;
    }

    /** The unit record containing unit id x in its placement grid, or -1. */
    public int getParentIndex(int x) {
        for (int i = 0; i < this.unitTypes.length; i++) {
            app.model.Unit u = this.unitTypes[i];
            if (u == null || u.recordId == x) {
                continue;
            }
            for (int r = 0; r < u.placementGrid.length; r++) {
                if (indexOf(u.placementGrid[r], x) != -1) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ sound and refresh

    /** Channel 1 is sound effects; volume is profile value 4 (0..5). */
    public Object[] soundEffects = new Object[32];
    public Sound sound = new Sound();

    public static final class Sound {
        public Object[] channels = new Object[2];
    }

    public void playSound(int id) {
        if (this.profile.values[4] > 0 && this.soundEffects[id] != null) {
            ScreenLock.getInstance().play(this.soundEffects[id]);
        }
    }

    /** Redraws the board after a layout or option change. */
    public void refresh() {
        if (this.board != null) {
            this.board.refresh();
        }
    }

    // ------------------------------------------------------------------ resources (money is state longs[0])

    /** Research points (resource 5) and tickets (resource 6). */
    public int[] resourceTotals = new int[8];

    public void addResearch(int amount) {
        this.resourceTotals[5] += amount;
    }

    public void addTickets(int amount) {
        this.resourceTotals[6] += amount;
    }

    /**
     * Applies effect rows {code, target, amount}: code 0 money, 1 a tutorial event, 2 a resource;
     * showResult queues the message of each change.
     */
    public void applyEffects(int[][] effects, boolean showResult, String text, int[] args, int scale) {
        for (int i = 0; effects != null && i < effects.length; i++) {
            int[] e = effects[i];
            int amount = e.length > 2 ? e[2] : 0;
            if (e[0] == 0) {
                earn(amount);
            } else if (e[0] == 1) {
                if (!hasEvent(e[1])) {
                    fireEvent(e[1], text, args);
                }
                continue;
            } else {
                this.resourceTotals[e[1] % this.resourceTotals.length] += amount;
            }
            // a change other than 0 is shown as money or as a resource
            if (showResult && amount != 0) {
                showMessage(e[0] == 0 ? "资金 " + app.screen.GameScreen.formatPrefixed("万", amount) : "资源 " + amount);
            }
        }
    }

    // ------------------------------------------------------------------ drawing helpers

    public static void fillRect(Canvas g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Canvas g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /** A filled box with a one-pixel border. */
    public static void drawBox(Canvas g, int x, int y, int w, int h, int border, int fill) {
        fillRect(g, x, y, w, h, border);
        fillRect(g, x + 1, y + 1, w - 2, h - 2, fill);
    }

    /** A plain white box given by its corners. */
    public static void drawBox(Canvas g, int x1, int y1, int x2, int y2) {
        drawBox(g, x1, y1, x2 - x1, y2 - y1, Canvas.rgb(0, 0, 0), Canvas.rgb(255, 255, 255));
    }

    /** The dark outline of a box given by its corners. */
    public static void drawFrame(Canvas g, int x1, int y1, int x2, int y2) {
        drawRect(g, x1, y1, x2 - x1, y2 - y1, Canvas.rgb(0, 0, 0));
    }

    /** Vertical gradient from (r1,g1,b1) at the top to (r2,g2,b2) at the bottom. */
    public static void fillGradient(Canvas g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
        for (int i = 0; i < h; i++) {
            g.setColor(Canvas.rgb(r1 + (r2 - r1) * i / max(h, 1), g1 + (g2 - g1) * i / max(h, 1), b1 + (b2 - b1) * i / max(h, 1)));
            g.fillRect(x, y + i, w, 1);
        }
    }

    public static void drawBackground(Canvas g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
        fillGradient(g, x, y, w, h, r1, g1, b1, r2, g2, b2);
    }

    public static void drawGradientBox(Canvas g, int x, int y, int w, int h, int top, int bottom, int border) {
        drawBanner(g, x, y, w, h, top, bottom, border);
    }

    /** A box whose upper half has the first colour, lower half the second, with a border. */
    public static void drawBanner(Canvas g, int x, int y, int w, int h, int upper, int lower, int border) {
        fillRect(g, x, y, w, h, border);
        fillRect(g, x + 1, y + 1, w - 2, (h - 2) / 2, upper);
        fillRect(g, x + 1, y + 1 + (h - 2) / 2, w - 2, h - 2 - (h - 2) / 2, lower);
    }

    public static void fillPanel(Canvas g, int x, int y, int w, int h, int color) {
        fillRect(g, x, y, w, h, color);
    }

    /** Three horizontal stripes of the given width, centred on y. */
    public static void drawRays(Canvas g, int x, int y, int w, int c1, int c2, int c3) {
        fillRect(g, x, y - 3, w, 2, c1);
        fillRect(g, x, y - 1, w, 2, c2);
        fillRect(g, x, y + 1, w, 2, c3);
    }

    /** Draws sprite frames of the bar across value/1000 of its width (five marks). */
    public static void drawProgressBar(Canvas g, int x, int y, Sprite bar, Image[] images, int frame, int value) {
        int marks = value / 200;
        for (int i = 0; i < marks; i++) {
            bar.draw(g, x + i * 20, y, images, frame);
        }
    }

    public static void drawSelection(Canvas g, int x, int y, SpriteGroup set, int sprite, int frame, int w, int h) {
        set.sprites[sprite].draw(g, x, y, set.images, frame);
    }

    /** A centred window of the given size with a title bar. */
    public void drawDialogFrame(Canvas g, int width, int height, int style, String title) {
        int x = 120 - width / 2;
        int y = (240 - height) / 2;
        drawBox(g, x, y, width, height, Canvas.rgb(0, 0, 0), Canvas.rgb(255, 255, 255));
        fillRect(g, x + 1, y + 1, width - 2, 18, Canvas.rgb(60, 100, 200));
        if (title != null) {
            g.setColor(Canvas.rgb(255, 255, 255));
            g.drawString(title, 120, y + 3, Canvas.HCENTER);
        }
    }

    /** The inner area of a window, from its layout bounds: left, top, right and bottom (inclusive). */
    public void drawDialogArea(Canvas g, int left, int top, int right, int bottom) {
        drawBox(g, left, top, right - left + 1, bottom - top + 1, Canvas.rgb(149, 149, 171), Canvas.rgb(204, 206, 241));
    }

    /** Draws a labelled button; returns its x, y, width and height. */
    public int[] drawButton(Canvas g, String label, int x, int y, boolean enabled, int inset, boolean focused, Object owner, Object input) {
        return drawButtonWithColor(g, label, x, y, enabled, inset, focused, owner, input, Canvas.rgb(0, 0, 0));
    }

    /** drawButton with the label drawn in the given colour. */
    public int[] drawButtonWithColor(Canvas g, String label, int x, int y, boolean enabled, int inset, boolean focused, Object owner, Object input, int text) {
        int fill = enabled ? Canvas.rgb(255, 255, 255) : Canvas.rgb(184, 184, 184);
        int w = g.getFontMetrics().measureWidth(label) + inset * 2;
        int h = 20;
        int bx = x - w / 2;
        drawBox(g, bx, y, w, h, focused ? Canvas.rgb(255, 0, 0) : Canvas.rgb(0, 0, 0), fill);
        g.setColor(text);
        g.drawString(label, x, y + 4, Canvas.HCENTER);
        return new int[] { bx, y, w, h };
    }

    public void drawCardIcon(Canvas g, int x, int y, int icon) {
        this.sprites.sprites[icon].draw(g, x, y, this.sprites.images, 0);
    }

    /** Draws a number with an optional prefix and suffix, anchored at x. */
    public void drawNumber(Canvas g, int style, String prefix, long value, String suffix, int x, int y, int anchor) {
        g.drawString(prefix + value + suffix, x, y, anchor);
    }

    public void drawNumber(Canvas g, int style, long value, int x, int y, int anchor) {
        drawNumber(g, style, "", value, "", x, y, anchor);
    }

    /** Styles 0 and 1 are the status strip's date and clock, light on its dark ground; others keep the colour set. */
    public void drawText(Canvas g, int style, String text, int x, int y, int anchor) {
        if (style < 2) {
            g.setColor(nameColor);
        }
        g.drawString(text, x, y, anchor);
    }

    public void drawText(Canvas g, int style, String text, int x, int y) {
        drawText(g, style, text, x, y, Canvas.LEFT);
    }

    // ------------------------------------------------------------------ character parts (images set)
    // Part sprites are laid out per part kind in blocks of 16 per sex.

    public Sprite hairPart(int id, int sex) {
        return part(0, id, sex);
    }

    public Sprite eyePart(int id, int sex) {
        return part(1, id, sex);
    }

    public Sprite bodyPart(int id, int sex) {
        return part(2, id, sex);
    }

    public Sprite portraitPart(int id, int sex) {
        return part(3, id, sex);
    }

    public Sprite clothPart(int id, int sex) {
        return part(4, id, sex);
    }

    public Sprite accessoryPart(int id, int sex) {
        return part(5, id, sex);
    }

    public Sprite bodyOutline(int id, int sex) {
        return part(6, id, sex);
    }

    private Sprite part(int kind, int id, int sex) {
        int i = kind * 32 + sex * 16 + id;
        return id < 0 || i >= this.images.frames.length ? null : this.images.frames[i];
    }

    /** Draws the character's parts back to front at (x, y). */
    public void drawCharacter(Canvas g, int x, int y, int z, int frame, int expression, Sprite hair, Sprite eye,
            Sprite body, int strength, int a, int b, Sprite portrait, Sprite cloth, Sprite accessory, Sprite outline) {
        Sprite[] order = { outline, body, cloth, portrait, eye, hair, accessory };
        for (int i = 0; i < order.length; i++) {
            if (order[i] != null) {
                order[i].draw(g, x, y - z, this.images.palette, (frame + expression) % order[i].frameCount());
            }
        }
    }

    public void drawFaction(Canvas g, int faction) {
        if (faction >= 0) {
            this.images.frames[104 + faction].draw(g, 186.0f, 179.0f, this.images.palette, 0);
        }
    }

    /** A random furniture slot the player owns some of, or -1 when none. */
    public int pickSlot() {
        Vector owned = new Vector();
        for (int i = 0; i < this.furniture.length && i < this.inventory.length; i++) {
            if (this.inventory[i] > 0) {
                owned.addElement(new Integer(i));
            }
        }
        return owned.size() == 0 ? -1 : ((Integer) owned.elementAt(random(owned.size()))).intValue();
    }

    public int countFor(int slot) {
        return this.inventory[slot];
    }

    // ---- members used by MAP

    /** Screen rectangle {x, y, w, h} that the sprite's current frame covers when drawn at (x, y). */
    public int[] getBounds(Sprite sprite, int x, int y) {
        int[] b = sprite.getBounds();
        b[0] += x;
        b[1] += y;
        return b;
    }

    // The map draw lists. List 0 holds the map objects, units and markers; list 1 is the terrain
    // layer drawMap queues between beginLayer and endLayer. An entry is {kind, key, depth, sprite,
    // frame, x, y, filter, mode, alpha}: kind picks the sprite set (spriteSetFor), depth orders the
    // entries, mode 1 draws the frame mirrored (the back side) and an alpha below 255 blends.
    private final Vector[] drawLists = { new Vector(), new Vector() };

    public void clearDrawList(int list) {
        this.drawLists[list].removeAllElements();
    }

    public void addSprite(int list, int kind, int key, int depth, int sprite, int frame, int x, int y, int filter, int mode, int alpha) {
        this.drawLists[list].addElement(new int[] { kind, key, depth, sprite, frame, x, y, filter, mode, alpha });
    }

    public void queueSprite(int list, int kind, int key, int depth, int sprite, int frame, int x, int y, int filter, int mode, int alpha) {
        addSprite(list, kind, key, depth, sprite, frame, x, y, filter, mode, alpha);
    }

    public void addDraw(int kind, int key, int depth, int sprite, int frame, int x, int y) {
        addSprite(0, kind, key, depth, sprite, frame, x, y, 0, -1, 255);
    }

    public void addIcon(int kind, int key, int depth, int sprite, int frame, int x, int y) {
        addDraw(kind, key, depth, sprite, frame, x, y);
    }

    public void addIcon(int kind, int depth, int sprite, int x, int y) {
        addDraw(kind, -1, depth, sprite, 0, x, y);
    }

    /** The last argument is the mode (1 mirrors). */
    public void addLayeredDraw(int kind, int key, int depth, int sprite, int frame, int x, int y, int mode) {
        addSprite(0, kind, key, depth, sprite, frame, x, y, 0, mode, 255);
    }

    public void addEffect(int kind, int key, int depth, int sprite, int frame, int x, int y, int mode) {
        addLayeredDraw(kind, key, depth, sprite, frame, x, y, mode);
    }

    /** Stable sort by depth, so equal depths keep the order they were added in. */
    public void sortDrawList(int list) {
        Vector v = this.drawLists[list];
        for (int i = 1; i < v.size(); i++) {
            int[] e = (int[]) v.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((int[]) v.elementAt(j))[2] > e[2]) {
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            v.setElementAt(e, j + 1);
        }
    }

    /** Draws the entries whose kind bit (1 << kind) is in kindMask; the list is kept. */
    public void flushDrawList(Canvas g, int list, int kindMask) {
        Vector v = this.drawLists[list];
        for (int i = 0; i < v.size(); i++) {
            int[] e = (int[]) v.elementAt(i);
            if (!BitUtils.testBits(kindMask, 1 << e[0]) || e[3] < 0) {
                continue;
            }
            SpriteGroup set = list == 1 ? this.commonSprites : spriteSetFor(e[0]);
            // the alpha shows only with the transparency filter (16); without it a sprite is opaque
            boolean clear = e[9] < 255 && BitUtils.testBits(e[7], 16);
            if (clear) {
                g.setBlend(1, e[9]);
            }
            set.sprites[e[3]].drawWithMode(g, e[5], e[6], set.images, e[4], e[8]);
            if (clear) {
                g.resetBlend();
            }
        }
    }

    public void beginLayer(int list) {
        clearDrawList(list);
    }

    public void endLayer(int list) {
        sortDrawList(list);
    }

    /** Draws the terrain layer (list 1) in full. */
    public void flushLayers(Canvas g) {
        flushDrawList(g, 1, -1);
    }

    /** The chip sheets a chip type's terrain sprite (its type column) is drawn from. */
    public SpriteGroup getSpriteSet(app.model.Unit unit) {
        return this.commonSprites;
    }

    // The set per kind, as the callers draw them: 0 and 4 are ui parts (the marker 79, part 148),
    // 3 the map parts (14, 24, 25, 27), 2 and 5-8, 12 and 18 the chip sheets (unit.sprite,
    // overSprite, dirSprites), and 13-25 the effect and number popups.
    private SpriteGroup spriteSetFor(int kind) {
        if (kind == 0 || kind == 4) {
            return this.uiSprites;
        }
        if (kind == 3) {
            return this.mapSprites;
        }
        if (kind >= 13 && kind != 18) {
            return this.effectSprites;
        }
        return this.sprites;
    }

    // ---- members used by UNIT

    /** Base type id of a chip type (its repairRate), or -1 where it has none. */
    public static int getBaseType(int id) {
        return getInstance().unitTypes[id].repairRate;
    }

    /** A placed object's status mode -1 means no status is running. */
    public static boolean isStatusEnded(int mode) {
        return mode == -1;
    }

    /** The root of the chip type's parent chain (getParentIndex); null stays null. */
    public app.model.Unit resolveUnit(app.model.Unit type) {
        int i;
        while (type != null && (i = getParentIndex(type.recordId)) != -1) {
            type = this.unitTypes[i];
        }
        return type;
    }

    /** The destinations the distance grid reaches, in the given order. */
    public MapTile[] findPath(MapTile[] dests, int[][][] grid) {
        Vector r = new Vector();
        for (int i = 0; i < dests.length; i++) {
            if (getCosts(grid, dests[i].col, dests[i].row)[0] != Integer.MAX_VALUE) {
                r.addElement(dests[i]);
            }
        }
        return toTileArray(r);
    }

    /** The node of (col, row) in a distance grid: [0] distance, [2..3] cell, [4..5] previous cell. */
    public int[] getCosts(int[][][] grid, int col, int row) {
        return grid[row][col];
    }


    /** Plan id laid at each expansion-grid position ([row][column], see GameBoard.TYPE_INDEXES). */
    public int[][] planGrid = new int[4][3];

    /** Queues a marked cell {col, row, 0, 0}, as the combo pass marks group anchors. */
    public void markTile(int col, int row) {
        this.markedCells.addElement(new int[] { col, row, 0, 0 });
    }

    /**
     * Drops the placed objects anchored in the area, before GameBoard.rebuildArea places them again,
     * and makes the area's room tiles (floors no district owns yet) into districts: tiles joined
     * where no wall parts them, one district each, so the objects placed next join their room.
     */
    public void resetArea(int col, int row, int w, int h) {
        Vector items = this.board.placedItems;
        for (int i = items.size() - 1; i >= 0; i--) {
            Unit u = (Unit) items.elementAt(i);
            if (u.column >= col && u.column < col + w && u.row >= row && u.row < row + h) {
                items.removeElementAt(i);
            }
        }
        for (int y = max(row, 1); y < min(row + h, this.board.getHeight() - 1); y++) {
            for (int x = max(col, 1); x < min(col + w, this.board.getWidth() - 1); x++) {
                Vector tiles = new Vector();
                addRoomTile(tiles, this.board.tiles[y][x]);
                for (int i = 0; i < tiles.size(); i++) {
                    MapTile t = (MapTile) tiles.elementAt(i);
                    if (t.getSlotId(0) == -1 && t.row > max(row, 1)) {
                        addRoomTile(tiles, this.board.tiles[t.row - 1][t.col]);
                    }
                    if (t.getSlotId(3) == -1 && t.col > max(col, 1)) {
                        addRoomTile(tiles, this.board.tiles[t.row][t.col - 1]);
                    }
                    if (t.row + 1 < min(row + h, this.board.getHeight() - 1) && this.board.tiles[t.row + 1][t.col].getSlotId(0) == -1) {
                        addRoomTile(tiles, this.board.tiles[t.row + 1][t.col]);
                    }
                    if (t.col + 1 < min(col + w, this.board.getWidth() - 1) && this.board.tiles[t.row][t.col + 1].getSlotId(3) == -1) {
                        addRoomTile(tiles, this.board.tiles[t.row][t.col + 1]);
                    }
                }
                if (tiles.size() > 0) {
                    this.districts.addElement(new District(tiles));
                }
            }
        }
    }

    private static void addRoomTile(Vector tiles, MapTile t) {
        if (t.overlay == null && t.getCenterUnitType() != null && !tiles.contains(t)) {
            tiles.addElement(t);
        }
    }

    // ---- members used by C1

    /** The cloth table (cloth.txt) the unit's equipment slots index; BootForm sets it with petTable. */
    public Pet[] equipment = new Pet[0];
    /** The trait table (skills), one cooldown slot per record in a unit. */
    public Skill[] skillRecords = new Skill[0];
    /** The trophy table (rewardsList): a unit's flag i adds record i's amount to its power. */
    public Reward[] flagRecords = new Reward[0];

    // A tile's four quarter points are MapTile.offsets 0-3: 0 the low row and column side
    // (up), 1 the high column (right), 2 the high row and column (down), 3 the high row (left).

    /** Screen point of corner (quarter) q of the tile. */
    public int[] cornerPoint(int col, int row, int q) {
        return new int[] { toScreenX(col, row) + MapTile.offsets[q][0], toScreenY(col, row) + MapTile.offsets[q][1] };
    }

    /** The quarter (cornerPoint index) of its tile that a screen point lies in. */
    public int cornerAt(int x, int y) {
        // Along each grid axis (2y + x for columns, 2y - x for rows) a tile is 40 wide around its
        // centre point (offsets 4): the half past the centre is the high side.
        int dx = x - MapTile.offsets[4][0];
        int dy = y - MapTile.offsets[4][1];
        boolean highCol = ((2 * dy + dx) % 40 + 40) % 40 < 20;
        boolean highRow = ((2 * dy - dx) % 40 + 40) % 40 < 20;
        return highRow ? (highCol ? 2 : 3) : (highCol ? 1 : 0);
    }

    public int layerAt(int x, int y) {
        return cornerAt(x, y);
    }

    public int[] toScreenPos(int col, int row, int q) {
        return cornerPoint(col, row, q);
    }

    public int[] cellPosition(int col, int row, int q) {
        return cornerPoint(col, row, q);
    }

    /** The tile's centre point (offsets 4), where a unit stands on a placed object. */
    public int[] tilePosition(int col, int row) {
        return cornerPoint(col, row, 4);
    }

    /**
     * The two bends of an axis-aligned route from a to c: [0] moves along the column axis first,
     * [1] along the row axis first.
     */
    public int[][] midpoints(int ax, int ay, int cx, int cy) {
        return new int[][] { { (ax + cx) / 2 + (cy - ay), (ay + cy) / 2 + (cx - ax) / 4 },
                { (ax + cx) / 2 + (ay - cy), (ay + cy) / 2 + (ax - cx) / 4 } };
    }

    /** The bend of a two-leg move; horizontalFirst walks the column axis first. */
    public int[] bendPoint(int fromX, int fromY, int toX, int toY, boolean horizontalFirst) {
        return midpoints(fromX, fromY, toX, toY)[horizontalFirst ? 0 : 1];
    }

    public int[] toTilePos(int x, int y) {
        return toTile(x, y);
    }

    public int[] toTileCoords(int x, int y) {
        return toTile(x, y);
    }

    public int[] getTileCoords(int x, int y) {
        return toTile(x, y);
    }

    public int[] tileAt(int x, int y) {
        return toTile(x, y);
    }

    public static int screenX(int col, int row) {
        return toScreenX(col, row);
    }

    public static int screenY(int col, int row) {
        return toScreenY(col, row);
    }

    public static int tileToX(int col, int row) {
        return toScreenX(col, row);
    }

    public static int tileToY(int col, int row) {
        return toScreenY(col, row);
    }

    public Unit2 getUnit(int uid) {
        return findById(uid);
    }

    /**
     * The object linked on a wall side of the tile: layer 0 the slot-0 (top) side, 3 the slot-3
     * (left) side; null on the other layers, off the map or with no link.
     */
    public static Unit facilityAt(MapTile tile, int layer) {
        Slot slot = tile == null ? null : layer == 0 ? tile.rightSlot : layer == 3 ? tile.leftSlot : null;
        return slot == null ? null : slot.from;
    }

    // A unit's part frames from its cloth slots, under the names Unit2 gives them (the slot* family).

    public int computeValueA(int slot, int sex) {
        return slotValue(slot, sex);
    }

    public int computeAttackPower(int slot, int sex) {
        return slotAttack(slot, sex);
    }

    public int computeValueB(int slot, int sex) {
        return slotBonus(slot, sex);
    }

    public int computeDefensePower(int slot, int sex) {
        return slotDefense(slot, sex);
    }

    public int computeSpeed(int slot, int sex) {
        return slotRange(slot, sex);
    }

    public int computeExtraValueA(int slot, int sex) {
        return slotExtraA(slot, sex);
    }

    public int computeExtraValueB(int slot, int sex) {
        return slotExtraB(slot, sex);
    }

    public MapTile getNeighborTile(int col, int row, int d) {
        return neighborTile(col, row, d);
    }

    public MapTile tileForSlot(int col, int row, int slot) {
        return neighborTile(col, row, slot);
    }

    public int[] nearbyTile(int col, int row, int q) {
        return cornerPoint(col, row, q);
    }

    public static int limit(int v, int hi) {
        return clamp(v, hi);
    }

    public boolean isBusy() {
        return isEventRunning();
    }

    public void showMessage(int id, String text, int[] args) {
        fireEvent(id, text, args);
    }

    /** A message about the unit uid (its args). */
    public void showMessage(String text, int uid) {
        this.noticeQueue.addElement(new Object[] { new Integer(-1), text, new int[] { uid } });
    }

    public void addLog(String text, int uid) {
        showMessage(text, uid);
    }

    public void logEvent(int kind, int category, int amount) {
        logTransaction(kind, category, amount);
    }

    public int indexOf(District district) {
        return this.districts.indexOf(district);
    }

    /** The room number a birth notice (event 164) names. */
    public int registerUnit(District district) {
        return getRoomNumber(district);
    }

    public int getDistrictOffset(District district) {
        return indexOf(district);
    }

    /** The node a distance grid reached (col, row) from, or null where it has no predecessor. */
    public static int[] findStep(int[][][] paths, int col, int row) {
        int[] node = paths[row][col];
        return node[5] == -1 ? null : paths[node[5]][node[4]];
    }

    /** The reached node of a distance grid nearest (in tile steps) to (col, row); null if none is. */
    public static int[] nearestReachable(int[][][] paths, int col, int row) {
        int[] best = null;
        for (int r = 0; r < paths.length; r++) {
            for (int c = 0; c < paths[r].length; c++) {
                int[] node = paths[r][c];
                if (node != null && node[0] != Integer.MAX_VALUE
                        && (best == null || tileDistance(c - col, r - row) < tileDistance(best[2] - col, best[3] - row))) {
                    best = node;
                }
            }
        }
        return best;
    }

    /** A unit record off the map (moved out, or an extra) by uid; null if there is none. */
    public Unit3 getUnit3(int uid) {
        Vector[] lists = { this.archivedUnits, this.extras };
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                Unit3 u = (Unit3) lists[l].elementAt(i);
                if (u.uid == uid) {
                    return u;
                }
            }
        }
        return null;
    }

    // ---- members used by SCREENS

    /** A game from the default save contents on an empty board, saved to slot (1-2). */
    public void newGame(int slot) {
        setState(newState());
        this.saveSlot = slot;
        this.seenFlags = new byte[128];
        clearLists();
        loadTables(null);
        setBoard(new GameBoard(false));
    }

    /** The tables whose records keep a state (BaseRecord.reset, writeState, readState). */
    private BaseRecord[][] stateTables() {
        return new BaseRecord[][] { this.npcs, this.unitTypes, this.units2, this.petTable, this.quests, this.furniture, this.buildings2, this.buildings };
    }

    /** Save blob 3: each table record's state (what is unlocked, entered or raised). */
    private byte[] saveTables() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BaseRecord[][] tables = stateTables();
        try {
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    tables[t][i].writeState(out);
                }
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        return out.toByteArray();
    }

    /** The tables as a new game starts them (in null), or as saveTables' blob has them. */
    private void loadTables(InputStream in) {
        BaseRecord[][] tables = stateTables();
        for (int t = 0; t < tables.length; t++) {
            for (int i = 0; i < tables[t].length; i++) {
                tables[t][i].reset();
                if (in != null) {
                    tables[t][i].readState(in);
                }
            }
        }
    }

    /** The previous game's residents, rooms, queues and books are dropped (new and continued games). */
    private void clearLists() {
        Vector[] lists = { this.units, this.districts, this.visitors, this.archivedUnits, this.scheduled, this.progressList, this.noticeQueue };
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
        }
        this.usage = new long[2][12][8];
        this.resourceTotals = new int[8];
        this.activeEncounter = null;
    }

    /**
     * Save blob 2: the districts (District.writeState; the board keeps each tile's index into them),
     * the residents (Unit2), the reserves (Unit3), the visitors' uids, scheduled records, progress,
     * the running encounter and the resource totals (research points and tickets).
     */
    private byte[] saveResidents() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataIo.writeShort(out, (short) this.districts.size());
            for (int i = 0; i < this.districts.size(); i++) {
                ((District) this.districts.elementAt(i)).writeState(out);
            }
            Vector[] lists = { this.units, this.archivedUnits, this.scheduled, this.progressList };
            for (int k = 0; k < lists.length; k++) {
                DataIo.writeShort(out, (short) lists[k].size());
                for (int i = 0; i < lists[k].size(); i++) {
                    Object o = lists[k].elementAt(i);
                    if (o instanceof Unit3) {
                        ((Unit3) o).save(out);
                    } else if (o instanceof SaveRecord) {
                        ((SaveRecord) o).save(out);
                    } else {
                        ((Progress) o).save(out);
                    }
                }
            }
            DataIo.writeShort(out, (short) this.visitors.size());
            for (int i = 0; i < this.visitors.size(); i++) {
                DataIo.writeInt(out, ((Unit2) this.visitors.elementAt(i)).uid);
            }
            DataIo.writeBoolean(out, this.activeEncounter != null);
            if (this.activeEncounter != null) {
                this.activeEncounter.save(out);
            }
            for (int i = 0; i < this.resourceTotals.length; i++) {
                DataIo.writeInt(out, this.resourceTotals[i]);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
        return out.toByteArray();
    }

    /** Reads saveResidents' blob: the districts come back from the board's tiles first, before the board finishes loading. */
    private void loadResidents(InputStream in) {
        int n = DataIo.readShort(in);
        for (int i = 0; i < n; i++) {
            Vector tiles = new Vector();
            for (int row = 0; row < this.board.getHeight(); row++) {
                for (int col = 0; col < this.board.getWidth(); col++) {
                    if (this.board.tiles[row][col].loadIndex == i) {
                        tiles.addElement(this.board.tiles[row][col]);
                    }
                }
            }
            District d = new District(tiles);
            d.readState(in);
            this.districts.addElement(d);
        }
        this.board.finishLoad();
        for (int k = 0; k < 4; k++) {
            n = DataIo.readShort(in);
            for (int i = 0; i < n; i++) {
                if (k == 0) {
                    Unit2 u = new Unit2();
                    u.load(in);
                    this.units.addElement(u);
                } else if (k == 1) {
                    Unit3 u = new Unit3();
                    u.load(in);
                    this.archivedUnits.addElement(u);
                } else if (k == 2) {
                    SaveRecord r = new SaveRecord();
                    r.load(in);
                    this.scheduled.addElement(r);
                } else {
                    Progress p = new Progress();
                    p.load(in);
                    this.progressList.addElement(p);
                }
            }
        }
        for (int i = 0; i < this.units.size(); i++) {
            ((Unit2) this.units.elementAt(i)).restoreLinks();
        }
        for (int i = 0; i < this.districts.size(); i++) {
            ((District) this.districts.elementAt(i)).restoreState();
        }
        n = DataIo.readShort(in);
        for (int i = 0; i < n; i++) {
            this.visitors.addElement(findById(DataIo.readInt(in)));
        }
        if (DataIo.readBoolean(in)) {
            this.activeEncounter = new Encounter();
            this.activeEncounter.load(in);
        }
        for (int i = 0; i < this.resourceTotals.length; i++) {
            this.resourceTotals[i] = DataIo.readInt(in);
        }
    }

    /** Loads a save (slot 1-4) and the board save(boolean) wrote with it; false for an empty slot. */
    public boolean continueGame(int slot) throws java.io.IOException {
        if (!loadGame(slot)) {
            return false;
        }
        clearLists();
        GameBoard b = new GameBoard(false);
        b.load(new java.io.ByteArrayInputStream(this.state.blobs[1]));
        setBoard(b);
        loadResidents(new java.io.ByteArrayInputStream(this.state.blobs[2]));
        loadTables(new java.io.ByteArrayInputStream(this.state.blobs[3]));
        return true;
    }

    // ---- members used by C2

    /** The map's event panels wait here as {event index, frame}: the same queue as eventQueue. */
    public final Vector pendingEvents = this.eventQueue;

    /** The order the map waits on; dropped when its unit or creature is gone. */
    public app.unit.Order pendingOrder;

    /** Screen point of a layout's stand point: quarter q (cornerPoint) of the tile. */
    public int[] offsetTile(int col, int row, int q) {
        return cornerPoint(col, row, q);
    }

    /** The bar behind the map's one-line status text, 22 px high from left to right. */
    public void drawInfoBar(Canvas g, int left, int y, int right) {
        drawBox(g, left, y, right - left, 22, Canvas.rgb(0, 0, 0), Canvas.rgb(255, 255, 255));
    }

    /** A ui part's icon (the toolbar buttons 0 and 1, the info-bar icons). */
    public void drawIcon(Canvas g, int x, int y, int icon) {
        this.uiSprites.drawIcon(g, x, y, icon);
    }

    public void drawBadge(Canvas g, int x, int y, int icon) {
        drawIcon(g, x, y, icon);
    }

    /** The map marker (ui part 79) in the given frame. */
    public void drawMarker(Canvas g, int x, int y, int frame) {
        this.uiSprites.sprites[79].draw(g, x, y, this.uiSprites.images, frame);
    }

    public void drawLabeledNumber(Canvas g, int style, String prefix, long value, String suffix, int x, int y, int anchor) {
        drawNumber(g, style, prefix, value, suffix, x, y, anchor);
    }

    /** A change: a positive value gets its "+", a negative one has its "-". */
    public void drawSignedNumber(Canvas g, int style, long value, String suffix, int x, int y, int anchor) {
        drawNumber(g, style, value > 0 ? "+" : "", value, suffix, x, y, anchor);
    }

    /** One star per hundred of a rank (the bands of Unit3.getRankBonus). */
    public void drawStars(Canvas g, int x, int y, int rank) {
        StringBuffer stars = new StringBuffer();
        for (int i = 0; i < rank / 100; i++) {
            stars.append('\u2605');
        }
        g.drawString(stars.toString(), x, y);
    }

    /**
     * Repeats frame side (0 top, 1 right, 2 bottom, 3 left) of a frameSprites edge sprite along the
     * width (height -1) or along the height (width -1).
     */
    public static void drawEdge(Canvas g, int x, int y, Sprite edge, int side, int width, int height) {
        short[] b = edge.getBounds(side);
        boolean across = width != -1;
        int step = across ? b[2] : b[3];
        for (int i = 0; step > 0 && i < (across ? width : height); i += step) {
            edge.draw(g, across ? x + i : x, across ? y : y + i, getInstance().frameSprites.images, side);
        }
    }

    /**
     * A chip type's map sprite in the frame of a rotation, from the chip sheets (type 22 from the
     * water sheets, as drawTiles does); mirrored draws the back side (mode 1).
     */
    public void drawChip(Canvas g, app.model.Unit chip, int x, int y, boolean mirrored, int rotation) {
        SpriteGroup set = chip.type == 22 ? this.waterSprites : this.sprites;
        set.sheets[chip.sprite].drawWithMode(g, x, y, set.images, rotation, mirrored ? 1 : -1);
    }

    /** Drops the parent links (dam, follower) that units, active or waiting, hold to this one. */
    public void detach(Unit3 unit) {
        for (int n = 0; n < 2; n++) {
            Vector list = n == 0 ? this.units : this.waitingUnits;
            for (int i = 0; i < list.size(); i++) {
                Unit2 other = (Unit2) list.elementAt(i);
                if (other.dam == unit) {
                    other.dam = null;
                }
                if (other.follower == unit) {
                    other.follower = null;
                }
            }
        }
    }

    /** Takes a unit out for good: off the live lists and the archive; null is ignored. */
    public void dispose(Unit3 unit) {
        if (unit != null) {
            releaseUnit(unit);
            this.archivedUnits.removeElement(unit);
        }
    }

    // ---- members used by C3

    /** A new unit's personality: an index into the personality table (personality.txt). */
    public int defaultCost() {
        return random(this.achievements.length);
    }

    /**
     * Cloth pieces (petTable) of a part kind that a unit of this sex and age band may get: the
     * piece's table maps the age band to the sex that wears it, 2 for both.
     */
    public Vector findPets(int kind, int sex, int tier) {
        Vector r = new Vector();
        for (int i = 0; i < this.petTable.length; i++) {
            int wornBy = this.petTable[i].lookupTableValue(tier);
            if (this.petTable[i].kind == kind && (wornBy == sex || wornBy == 2)) {
                r.addElement(this.petTable[i]);
            }
        }
        return r;
    }

    // A worn piece's part frame in the images set, laid out as hairPart .. bodyOutline (the
    // piece's petTable index is its part id); -1 for no piece.
    private int slotFrame(int kind, int slot, int sex) {
        int i = kind * 32 + sex * 16 + slot;
        return slot < 0 || i >= this.images.frames.length ? -1 : i;
    }

    public int slotDefense(int slot, int sex) {
        return slotFrame(0, slot, sex);
    }

    public int slotRange(int slot, int sex) {
        return slotFrame(1, slot, sex);
    }

    public int slotAttack(int slot, int sex) {
        return slotFrame(2, slot, sex);
    }

    public int slotValue(int slot, int sex) {
        return slotFrame(3, slot, sex);
    }

    public int slotExtraA(int slot, int sex) {
        return slotFrame(4, slot, sex);
    }

    public int slotExtraB(int slot, int sex) {
        return slotFrame(5, slot, sex);
    }

    public int slotBonus(int slot, int sex) {
        return slotFrame(6, slot, sex);
    }

    private Sprite partAt(int frame) {
        return frame < 0 ? null : this.images.frames[frame];
    }

    /**
     * Draws a unit from the part frames its slots give (slotDefense .. slotBonus; -1 leaves the
     * part out), in pose action at the given frame, raised by panelHeight.
     */
    public void drawUnit(Canvas g, int x, int y, int action, int frame, int panelHeight, int hair, int eye, int body,
            int flag, int rangeMax, int rangeMin, int portrait, int cloth, int accessory, int outline) {
        drawCharacter(g, x, y, panelHeight, frame, action, partAt(hair), partAt(eye), partAt(body), flag, rangeMax,
                rangeMin, partAt(portrait), partAt(cloth), partAt(accessory), partAt(outline));
    }

    public void drawNumber(Canvas g, int style, long value, int x, int y) {
        drawText(g, style, String.valueOf(value), x, y);
    }

    /** Per title flag (Unit3.setFlag): 1 once any unit has held it. */
    public int[] flagMarks = new int[128];

    /** Per job (buildings): 1 once a unit of the player's (mode 0) has taken it up. */
    public int[] homeFlags = new int[256];

    /** The groups (orders) that have the item among their members. */
    public Vector groupsFor(ItemRecord item) {
        Vector r = new Vector();
        for (int i = 0; i < this.groups.length; i++) {
            if (this.groups[i] != null && indexOf(this.groups[i].members, item.recordId) != -1) {
                r.addElement(this.groups[i]);
            }
        }
        return r;
    }

    /** The items an encounter's item step pays out (status value 17, shown with icon 0). */
    public void addItem(int amount) {
        this.status.values[17] += amount;
    }

    /**
     * Queues the notice of a gain: mode (0 at every caller), the kind of gain (3 an item of items.txt,
     * 5 a cloth piece, 6 an accessory, both of cloth.txt) and its index, shown by name.
     */
    public void notifyGain(int mode, int kind, int value) {
        String gain = kind == 3 ? "道具\t" + this.units2[value].name : (kind == 5 ? "衣服\t" : "饰品\t") + this.petTable[value].title;
        this.noticeQueue.addElement(new Object[] { new Integer(-1), StringUtil.format("得到了<0>『<1>』", gain), new int[] { mode, kind } });
    }

    /** notifyGain under the name an encounter's item step calls. */
    public void showEffect(int mode, int kind, int value) {
        notifyGain(mode, kind, value);
    }

    /**
     * Whether a walk from (col, row) along open links (isOpen) that stays inside the box
     * minX..maxX, minY..maxY can step out of it.
     */
    public boolean isReachable(int col, int row, int minX, int minY, int maxX, int maxY) {
        boolean[][] seen = new boolean[maxY - minY + 1][maxX - minX + 1];
        Vector open = new Vector();
        open.addElement(new int[] { col, row });
        seen[row - minY][col - minX] = true;
        while (open.size() > 0) {
            int[] p = (int[]) open.elementAt(0);
            open.removeElementAt(0);
            for (int d = 0; d < 4; d++) {
                if (isOpen(p[0], p[1], d)) {
                    int c = p[0] + directionOffsets[d][0];
                    int r = p[1] + directionOffsets[d][1];
                    if (c < minX || c > maxX || r < minY || r > maxY) {
                        return true;
                    }
                    if (!seen[r - minY][c - minX]) {
                        seen[r - minY][c - minX] = true;
                        open.addElement(new int[] { c, r });
                    }
                }
            }
        }
        return false;
    }

    // ---- members used by C5

    /** fireEvent's alias (the map queues several matched region events this way, mode 1). */
    public void queueEvent(int id, String text, int[] args, int mode) {
        fireEvent(id, text, args);
    }

    /** The unitTypes index of the type with record id id (a blueprint's built type), or -1. */
    public static int findBuiltIndex(int id) {
        app.model.Unit[] types = getInstance().unitTypes;
        for (int i = 0; i < types.length; i++) {
            if (types[i] != null && types[i].recordId == id) {
                return i;
            }
        }
        return -1;
    }

    // ---- members used by C4

    /** The job table (jobs.txt) as a unit's first job (homeIndex) reads it; BootForm sets it with buildings. */
    public Building[] ageRecords = new Building[0];

    /** The chip layouts (chiptype.txt) under the name units read them by; BootForm sets it with items. */
    public Item[] facilityLayouts = new Item[0];

    /** The action items (actionitem.txt) a task's size column (groups[].size) indexes; BootForm sets it with itemRecords. */
    public ItemRecord[] types = new ItemRecord[0];

    /** Festival odds per personality (achievements), built by BootForm after personality.txt. */
    public model.FestivalOdds[] festivalOdds = new model.FestivalOdds[0];

    /**
     * A random festival of the kind (0-4) that is open (status 1), or null if none is. The region
     * is not read: no festival column names one, and Unit2.region is never set.
     */
    public Festival pickFestival(int kind, int region) {
        Vector open = new Vector();
        for (int i = 0; i < this.festivals.length; i++) {
            if (this.festivals[i] != null && this.festivals[i].kind == kind && this.festivals[i].status == 1) {
                open.addElement(this.festivals[i]);
            }
        }
        return open.size() == 0 ? null : (Festival) open.elementAt(random(open.size()));
    }

    /**
     * The last place taken in the line at a spot: the highest queueIndex of the other units
     * waiting at (col, row) for the same facility and side; -1 when nobody waits.
     */
    public int queuePosition(int col, int row, Unit2 unit, int facilityId, int side) {
        int last = -1;
        for (int i = 0; i < this.units.size(); i++) {
            Unit2 o = (Unit2) this.units.elementAt(i);
            if (o != unit && o.tileX == col && o.tileY == row && o.facilityId == facilityId && o.side == side
                    && o.queueIndex > last) {
                last = o.queueIndex;
            }
        }
        return last;
    }

    /** Screen point of place n (n >= 1) in the line at (col, row): n tiles back from the spot along dir. */
    public int[] queuePoint(int col, int row, int dir, int n, Unit2 unit, int facilityId) {
        return tilePosition(col - n * directionOffsets[dir][0], row - n * directionOffsets[dir][1]);
    }

    /**
     * A unit arriving at (col, row) for the facility on that side: the last place taken in its
     * line (queuePosition), negative when nobody waits, so the unit is served at once.
     */
    public int checkArrival(int col, int row, int facilityId, int side) {
        return queuePosition(col, row, null, facilityId, side);
    }

    /** The character records a newborn is drawn from: those of age band 0 (NpcRecord.getAgeIndex). */
    public Vector getNpcRecords() {
        Vector r = new Vector();
        for (int i = 0; i < this.npcs.length; i++) {
            if (this.npcs[i] != null && NpcRecord.getAgeIndex(this.npcs[i].getAgeThreshold()) == 0) {
                r.addElement(this.npcs[i]);
            }
        }
        return r;
    }

    /** The records a unit reset to a child (Unit2.resetToTemplate) copies its cloth slots from. */
    public Vector getTemplates() {
        return getNpcRecords();
    }

    /**
     * drawUnit plus what a unit on an action task carries (Unit2.draw, kind 7): energy is one more
     * part frame, drawn over the others; tileset (tilesets, -1 for none) the held item in tileFrame,
     * mirrored (mode 1) on facings 1 and 2 (direction -1 leaves it out); overlay (a ui part, -1 for
     * none) the task badge over the head, its frame the colour (0-11) in badge's row (0, or 1 near
     * the end of the task).
     */
    public void drawUnit(Canvas g, int x, int y, int action, int frame, int panelHeight, int hair, int eye, int body,
            int flag, int rangeMax, int rangeMin, int portrait, int cloth, int accessory, int energy, int outline,
            int tileset, int tileFrame, int direction, int overlay, int badge, int colorIndex) {
        drawUnit(g, x, y, action, frame, panelHeight, hair, eye, body, flag, rangeMax, rangeMin, portrait, cloth,
                accessory, outline);
        Sprite part = partAt(energy);
        if (part != null) {
            part.draw(g, x, y - panelHeight, this.images.palette, (frame + action) % part.frameCount());
        }
        if (tileset != -1 && direction != -1 && this.tilesets.tiles[tileset] != null) {
            this.tilesets.tiles[tileset].drawWithMode(g, x, y - panelHeight, this.tilesets.image, tileFrame,
                    direction == 1 || direction == 2 ? 1 : -1);
        }
        if (overlay != -1) {
            this.uiSprites.sprites[overlay].draw(g, x, y - panelHeight, this.uiSprites.images, badge * 12 + colorIndex);
        }
    }

    /** The character records (npcs) of a unit category (NpcRecord.weight, Unit3.category). */
    public Vector getNpcs(int category) {
        Vector r = new Vector();
        for (int i = 0; i < this.npcs.length; i++) {
            if (this.npcs[i] != null && this.npcs[i].weight == category) {
                r.addElement(this.npcs[i]);
            }
        }
        return r;
    }

    // ---- members used by KEPT2 (second names of one object; BootForm sets a table's names together)

    /** The task stack (FrameTimer) as the board, tiles, districts and placed objects ask it to redraw. */
    public FrameTimer ui = FrameTimer.getInstance(), hud = this.ui, screen = this.ui, renderer = this.ui;

    /** The live list (units), districts as saves index an owner, archivedUnits as Unit3 reads reserves. */
    public Vector unitList = this.units, entities = this.units, people = this.units, allUnits = this.units;
    public Vector owners = this.districts, reserves = this.archivedUnits;

    /** Tables under the names their readers use; BootForm sets each right after the table it names loads. */
    public app.model.Unit[] itemDefs = this.unitTypes, facilities = this.unitTypes, unitTable = this.unitTypes;
    public Follower[] extraTypes = this.followers, combos = this.followers, recipes = this.followers;
    public Item[] layouts = this.items;
    public GroupRecord[] groupRecords = this.groups;
    public NpcRecord[] npcTable = this.npcs, npcRecords = this.npcs;
    public StageRecord[] stageTable = this.stages;
    public QuestRecord[] questTemplates = this.quests;
    public Furniture[] furnitures = this.furniture;
    public ItemRecord[] tags = this.itemRecords;
    public Badge[] goods = this.badges;
    public EventRecord[] eventRecords = this.rewards;
    /** The shared sheet (sprites) as the save-transfer screen reads it; BootForm sets it with sprites. */
    public SpriteGroup overlay = this.sprites;
    /** The cloth table as BootForm loads it; petTable and equipment are set from it. */
    public Pet[] pets = this.petTable;

    // ---- members used by GAME-UI

    /** The map's menu bar (Toolbar), in the layout the map last set. */
    public Toolbar menu = new Toolbar(defaultToolbar());
    public Toolbar menuBar = this.menu;

    /** Shows the menu bar in a layout (14 while an event runs). */
    public void setToolbar(int layout) {
        this.menu.layout = layout;
    }

    /** The layout the bar returns to once no event holds it: layout 0. */
    public int defaultToolbar() {
        return 0;
    }

    /** Opens screen id of the menu bar: the menu command's screen (Command 8) at the entry its button keeps. */
    public void showScreen(int id) {
        FrameTimer.getInstance().push(new app.screen.Command(8, id, this.menu.items[id].selected));
    }

    public void openMenu(int id) {
        showScreen(id);
    }

    /** The tick's popup (popupId a ui icon, popupText above it; -1 and null for none) at its map point shifted by (dx, dy). */
    public void drawOverlays(Canvas g, int dx, int dy) {
        if (this.popupId != -1) {
            drawIcon(g, this.popupX + dx, this.popupY + dy, this.popupId);
        }
        if (this.popupText != null) {
            ralrarex.android.ui.RichText.drawAt(g, this.popupText, this.popupX + dx, this.popupY + dy - 16, textColor, Canvas.HCENTER);
        }
    }

    /** The running encounter's strip, standing on bottom (its slide moves it below, out of view). */
    public void drawOverlay(Canvas g, int bottom) {
        if (this.activeEncounter != null) {
            this.activeEncounter.draw(g, 0, bottom);
        }
    }

    /** The notice drawFooter shows and the frames it has been drawn; it leaves the queue after noticeTime frames. */
    private Object shownNotice;
    public int noticeFrames;
    public static final int noticeTime = 60;

    /**
     * The newest message (noticeQueue) on the info bar above bottom, each for noticeTime frames, so the
     * queue's notices show one after another; returns the bar's top, or bottom with none.
     */
    public int drawFooter(Canvas g, int bottom) {
        if (this.noticeQueue.size() == 0) {
            return bottom;
        }
        int top = bottom - 22;
        drawInfoBar(g, 0, top, ScreenInfo.getWidth());
        ralrarex.android.ui.RichText.drawAt(g, (String) ((Object[]) this.noticeQueue.lastElement())[1], 8, top + 5, textColor, Canvas.LEFT);
        if (this.shownNotice != this.noticeQueue.lastElement()) {
            this.shownNotice = this.noticeQueue.lastElement();
            this.noticeFrames = 0;
        }
        if (++this.noticeFrames >= noticeTime) {
            clearMessage();
        }
        return top;
    }

    /** The grid's diamond projection {x, y}: grid (gx, gy) at screen (gx*x - gy*x, gx*y + gy*y). */
    private static int[] projection = { 20, 10 };

    public int[] getProjection() {
        return projection;
    }

    public static void setProjection(int[] p) {
        projection = p;
    }

    /** The game-state record's int values as entries: the option screens' settings, and what the map resets at its start. */
    public final Values options = new Values(), records = this.options;

    public final class Values {
        public final Value[] entries = new Value[saveTypes.length];

        Values() {
            for (int i = 0; i < this.entries.length; i++) {
                this.entries[i] = new Value(i);
            }
        }
    }

    /** Entry index of settings.values. */
    public final class Value {
        private final int index;

        Value(int index) {
            this.index = index;
        }

        public int getValue() {
            return settings.values[this.index];
        }

        public void setValue(int value) {
            settings.values[this.index] = value;
        }
    }

    /** The map's countdowns, stepped once a world frame (pass 0 only). */
    public final Timers timers = new Timers();

    public static final class Timers {
        public final Timer[] slots = { new Timer(), new Timer() };
    }

    /** Counts down one a frame to -1, which means inactive. */
    public static final class Timer {
        public int remaining = -1;

        public void update() {
            if (this.remaining >= 0) {
                this.remaining--;
            }
        }
    }

    /** The map's minimap is redrawn with the task stack (the redraw object ui). */
    public FrameTimer minimap = this.ui;

    /** The frame of the comfort face (ui part 32): one step per 25 comfort, the last frame at most. */
    public static int comfortFrame(int comfort) {
        return min(comfort / 25, getInstance().uiSprites.sprites[32].getFrameCount() - 1);
    }

    /** A map pass starts: purchased items (itemQueueEnabled) wait until it reaches its world step. */
    public void resetFrame() {
        itemQueueEnabled = false;
    }

    /** The map's world step runs: the game is up, so purchased items may show (Main, isActive). */
    public static void beginFrame() {
        itemQueueEnabled = true;
    }

    /** A full world step ended: pending profile changes are written, once a frame. */
    public void endFrame() {
        flushPending();
    }

    /** Item sprite to use animation {sprite, type}; no table feeds it, so items use type 0 (still). */
    public static int[][] itemAnimations = new int[0][];

    // ---- members used by GAME-SIM
    // Note for GAME-U: currentEvent is the running Encounter (activeEncounter), the same object as
    // tracker/selection; syncEncounter sets it.

    /** The running encounter as the map reads it (its target is the trainer, setState(7) slides it in). */
    public Encounter currentEvent;

    /** The quest table (charaevent.txt) as the map offers a quest to a unit (Unit2.costs[k] marks it); BootForm sets it with quests. */
    public QuestRecord[] upgrades = this.quests;

    /** The task table (actiontask.txt) as a unit on a task reads its duration (Unit2.itemUseIndex); BootForm sets it with groups. */
    public GroupRecord[] itemUses = this.groups;

    /**
     * Whether every row {code, target, amount} of a condition grid holds, in the codes applyEffects
     * pays: 0 the money reaches amount, 1 event target has been shown, others resource target
     * reaches amount. args name the unit asked about ({uid}) and are not read by these codes.
     */
    public boolean checkCondition(int[][] rows, int[] args) {
        for (int i = 0; rows != null && i < rows.length; i++) {
            int[] e = rows[i];
            int amount = e.length > 2 ? e[2] : 0;
            if (e[0] == 0 ? this.state.longs[0] < amount
                    : e[0] == 1 ? !hasEvent(e[1]) : this.resourceTotals[e[1] % this.resourceTotals.length] < amount) {
                return false;
            }
        }
        return true;
    }

    /** A chip type's requirements: one condition row (checkCondition). */
    public boolean meetsRequirements(int[] requirements, int[] args) {
        return checkCondition(new int[][] { requirements }, args);
    }

    /**
     * A visitor comes to view a vacant room: a mode 1 unit of a random character, owned by the room
     * reserved for the viewing (data.values[32]) or else a random vacant one; with no such room
     * nobody comes. It shows its three scores there (Unit2 kind 20) and may be given the room (mode 12).
     */
    public static void spawnVisitor() {
        Game g = getInstance();
        if (g.districts.size() == 0) {
            return;
        }
        Vector vacant = new Vector();
        for (int i = 0; i < g.districts.size(); i++) {
            if (((District) g.districts.elementAt(i)).units.size() == 0) {
                vacant.addElement(g.districts.elementAt(i));
            }
        }
        District room = g.data.values[32] != -1 ? (District) g.districts.elementAt(g.data.values[32])
                : vacant.size() > 0 ? (District) vacant.elementAt(random(vacant.size())) : null;
        if (room == null) {
            return;
        }
        Unit2 visitor = new Unit2(1, random(g.npcs.length));
        visitor.owner = room;
        visitor.refreshPosition();
        g.units.addElement(visitor);
        g.visitors.addElement(visitor);
    }

    /** Once a tick: visitors that have left (no longer among units) or moved into their room stop being visitors. */
    public void updateWorld() {
        for (int i = this.visitors.size() - 1; i >= 0; i--) {
            Unit2 v = (Unit2) this.visitors.elementAt(i);
            if (this.units.indexOf(v) == -1 || v.owner != null && v.owner.units.indexOf(v) != -1) {
                this.visitors.removeElementAt(i);
            }
        }
    }

    /** Before the map is drawn: the connectors whose path a board change deferred get it (GameBoard.applyPendingMarkers). */
    public void prepare() {
        this.board.applyPendingMarkers();
    }

    /** Frames a cell the combo pass marked (markedCells {col, row, age, 0}) stays marked on the map. */
    private static final int MARK_FRAMES = 100;

    /** Rebuilds the map's markers ({col, row, ...}) from the marked cells, dropping those shown MARK_FRAMES frames. */
    public void updateMarkers() {
        this.markers.removeAllElements();
        for (int i = this.markedCells.size() - 1; i >= 0; i--) {
            int[] m = (int[]) this.markedCells.elementAt(i);
            if (++m[2] > MARK_FRAMES) {
                this.markedCells.removeElementAt(i);
            } else {
                this.markers.addElement(m);
            }
        }
    }

    /** The map is paused: status value 10, the flag the map's panel also reads as paused. */
    public boolean isFrozen() {
        return this.status.values[10] != 0;
    }

    /** A room has a healing facility (its average heal bonus is above 0). */
    public boolean hasHealer() {
        for (int i = 0; i < this.districts.size(); i++) {
            if (((District) this.districts.elementAt(i)).getAverageHealBonus() > 0) {
                return true;
            }
        }
        return false;
    }

    /** A room has a guarding facility (its average defence bonus is above 0). */
    public boolean hasGuard() {
        for (int i = 0; i < this.districts.size(); i++) {
            if (((District) this.districts.elementAt(i)).getAverageDefenseBonus() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The monthly upkeep: each room's type cost (cards). */
    public int maintenanceCost() {
        int cost = 0;
        for (int i = 0; i < this.districts.size(); i++) {
            cost += this.cards[((District) this.districts.elementAt(i)).typeIndex].cost;
        }
        return cost;
    }

    /** The run's results become the bests the ranking registers (RankForm refuses a best of 0). */
    public void prepareEnding() {
        if (getScore() > getBestScore()) {
            setBestScore(getScore());
        }
        if (getFunds() > getBestFunds()) {
            setBestFunds(getFunds());
        }
        saveScores();
    }

    /** Entry entry of records was changed: the save is written at the frame's end (flushPending). */
    public void setFlag(int entry) {
        this.profileDirty = true;
    }

    /**
     * Recomputes a job's level from its experience, 1 plus the thresholds reached, as a practice
     * turn does (Unit2); notify announces a change (event 5, or 6 at level 10).
     */
    public void refreshBuilding(Building job, boolean notify) {
        int level = 1;
        for (int i = 0; i < job.thresholds.length && job.exp >= job.thresholds[i]; i++) {
            level++;
        }
        if (notify && level != job.level) {
            fireEvent(level != 10 ? 5 : 6, level != 10 ? job.name + "\t" + level : job.name, null);
        }
        job.level = level;
    }

    /** A contest's standing (ranking.txt): progress, its category's amount now; it has no notice to give. */
    public void refreshBuilding(Building2 contest, boolean notify) {
        contest.progress = (int) categoryAmount(contest.category);
    }

    /**
     * The amount of a contest's category (Building2.getCategoryName): 0 the rooms' rent, 1 their
     * comfort, 2-5 the residents' four stats (in the order the map's noon experience reads them), 6
     * the residents, 7 the money.
     */
    public long categoryAmount(int category) {
        long total = category == 6 ? countResidents() : category == 7 ? getFunds() : 0;
        for (int i = 0; category < 6 && i < this.districts.size(); i++) {
            District d = (District) this.districts.elementAt(i);
            total += category == 0 ? d.rent() : category == 1 ? d.getAverageComfort() : 0;
            for (int j = 0; category >= 2 && j < d.units.size(); j++) {
                Unit2 u = (Unit2) d.units.elementAt(j);
                int[] stats = { u.getAttackPower(), u.getDefenseValue2(), u.getStatTotal(true), u.getPopulationBonus(true) };
                total += stats[category - 2];
            }
        }
        return total;
    }

    /** Percent chance a unit gets the job: its stat total against the job's value at its level. */
    public int computeChance(Building job, Unit2 unit, boolean withBonus) {
        return clamp(unit.getStatTotal(withBonus) * 100 / max(job.computeLimit(), 1), 0, 100);
    }

    /**
     * Whether chip type type may be laid at (col, row): a map cell not already of that type (its
     * ground or laid floor), with no object at its centre unless the chip is decor (flag 33554432),
     * its requirements met.
     */
    public boolean canPlaceAt(int type, int col, int row) {
        app.model.Unit t = this.unitTypes[type];
        MapTile cell = this.board.inBounds(col, row) ? this.board.tiles[row][col] : null;
        return cell != null && cell.getGround() != t && cell.getOwner() != type
                && (t.hasFlag(33554432) || cell.getType() == null)
                && (t.requirements.length == 0 || meetsRequirements(t.requirements, null));
    }

    /** A type that needs no walkable link (flag 33554432) may go wherever it can be placed. */
    public boolean isReachableByAir(int type, int x, int y) {
        return canPlaceAt(type, x, y);
    }

    /** The cells of the map where chip type type may be placed (canPlaceAt). */
    public Vector getCandidates(int type) {
        Vector r = new Vector();
        for (int row = 0; row < this.board.getHeight(); row++) {
            for (int col = 0; col < this.board.getWidth(); col++) {
                if (canPlaceAt(type, col, row)) {
                    r.addElement(this.board.tiles[row][col]);
                }
            }
        }
        return r;
    }

    /** The cells of the box x..x+w, y..y+h reached from (col, row) along open links (isOpen). */
    public Vector tilesInRect(int col, int row, int x, int y, int w, int h) {
        Vector r = new Vector();
        r.addElement(this.board.tiles[row][col]);
        for (int i = 0; i < r.size(); i++) {
            MapTile t = (MapTile) r.elementAt(i);
            for (int d = 0; d < 4; d++) {
                MapTile n = neighborTile(t.col, t.row, d);
                if (n != null && n.col >= x && n.col <= x + w && n.row >= y && n.row <= y + h
                        && isOpen(t.col, t.row, d) && r.indexOf(n) == -1) {
                    r.addElement(n);
                }
            }
        }
        return r;
    }

    /** A unit's liking of a room: the room's average in the line of its strongest stat, tenths. */
    public static int affinityScore(Unit2 unit, District room) {
        int[] stats = { unit.getAttackPower(), unit.getDefenseValue2(), unit.getPopulationBonus(true), unit.getStatTotal(true) };
        int[] fits = { room.getAverageQuality(), room.getAverageComfort(), room.getAverageStyle(), room.getAverageSafety() };
        int best = 0;
        for (int i = 1; i < stats.length; i++) {
            if (stats[i] > stats[best]) {
                best = i;
            }
        }
        return fits[best] / 10;
    }

    /** How near the room is to where the unit stands: 10 at its corner, one less every 2 tiles. */
    public static int distanceScore(Unit2 unit, District room) {
        int[] at = getInstance().toTileCoords((int) unit.posX, (int) unit.posY);
        return max(0, 10 - tileDistance(at[0] - room.minX, at[1] - room.minY) / 2);
    }

    /** The room's facilities: the placed objects it holds. */
    public static int facilityScore(Unit2 unit, District room) {
        return room.itemCount();
    }

    /** A queued action message (MapScreen type 0): action id's effects for args (ActionRecord.apply); the money passed is not read. */
    public void applyAction(int id, long money, int[] args) {
        this.actions[id].apply(args);
    }

    // ---- members used by GAME-U

    /** The chip table as a room reads its combo rules, by the type id of each placed object; BootForm sets it with unitTypes. */
    public app.model.Unit[] comboRules = this.unitTypes;
    /** The quest table (charaevent.txt) as a unit's per-quest flags (Unit2.costs) are sized; BootForm sets it with quests. */
    public QuestRecord[] costRecords = this.quests, categories = this.quests;
    /** The course table as a retiring unit counts itself in its course (attackResult); BootForm sets it with weapons. */
    public Weapon[] extraSlots = this.weapons;

    /** Emote ids of a meeting (Unit2.emoteId; -1 shows none): both greet, the partner replies, the unit answers. */
    public static int[] sharedEmotes = { -1 }, partnerEmotes = { -1 }, ownEmotes = { -1 };
    public static int[] greetIcon = sharedEmotes, replyIcon = partnerEmotes, answerIcon = ownEmotes;

    /** A random emote of the set (pickOne). */
    public static int iconFor(int[] emotes) {
        return pickOne(emotes);
    }

    /** The three scores a visiting unit shows in turn while it views a room. */
    public static int rollA(Unit2 unit, District district) {
        return affinityScore(unit, district);
    }

    public static int rollB(Unit2 unit, District district) {
        return distanceScore(unit, district);
    }

    public static int rollC(Unit2 unit, District district) {
        return facilityScore(unit, district);
    }

    /** The running encounter (activeEncounter) under the names the unit code reads it by. */
    public Encounter tracker, selection, selectedPlayer;

    /** Gives activeEncounter's other names its value; Creature and Encounter call it wherever they set it. */
    public void syncEncounter() {
        this.tracker = this.selection = this.selectedPlayer = this.currentEvent = this.activeEncounter;
    }

    /** The sprite set unit draw entries (kind 1) come from, its sprites read as cells; BootForm sets it with sprites. */
    public SpriteGroup layer;

    /** Screen rectangle {x, y, w, h} a layer cell's sprite covers when drawn at (x, y). */
    public int[] footprint(ralrarex.android.ui.Cell cell, int x, int y) {
        return getBounds((Sprite) cell, x, y);
    }

    /** An item (items.txt) gained: one more owned (UnitType.incrementCount). */
    public void obtainItem(int index) {
        this.units2[index].incrementCount();
    }

    /** A cloth piece gained: it becomes available (state 1), as a unit's worn pieces do when it leaves. */
    public void obtainEquipment(int index) {
        this.petTable[index].setState(1);
    }

    public void obtainAccessory(int index) {
        obtainEquipment(index);
    }

    // ---- members used by W7-UNIT

    /** The pet table: the character records (npcs) a festival's pet reward names; BootForm sets it with npcs. */
    public NpcRecord[] petTypes = this.npcs;
    /** The jobs (buildings) a festival's reward lets the player discover; BootForm sets it with buildings. */
    public Building[] products = this.buildings;
    /** The commands a unit queues on its commandList (Unit2.updateTurn); no table or code fills them. */
    public int[][] commands;

    /**
     * The course (weapons) a unit with these four stats takes: the last whose four minimums
     * (accuracy, evasion, armor, resist) the stats reach, else the first course.
     */
    public Weapon findAttackResult(int a, int b, int c, int d) {
        Weapon course = this.weapons[0];
        for (int i = 0; i < this.weapons.length; i++) {
            Weapon w = this.weapons[i];
            if (w != null && a >= w.accuracy && b >= w.evasion && c >= w.armor && d >= w.resist) {
                course = w;
            }
        }
        return course;
    }

    /** The unit's own character record (npcRecords[dataIndex]). */
    public NpcRecord findKillRecord(Unit2 unit) {
        return this.npcRecords[unit.dataIndex];
    }

    /** A unit's map message (Unit2 step 24), {kind, value} as the map runs it (updateEvents): 0 an action, 1 a command, 2 pause. */
    public void runCommand(int[] args) {
        FrameTimer tasks = FrameTimer.getInstance();
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.getTask(i) instanceof app.screen.MapScreen) {
                ((app.screen.MapScreen) tasks.getTask(i)).entityList.addElement(args);
            }
        }
    }

    /** A unit's experience gain (its type-6 popup) counts into the run's score (state long 1, the ranking's points). */
    public void onRangeGained(int amount) {
        this.state.longs[1] += amount;
    }

    // ---- members used by W7-MAP

    /** An item's icon: its held-item sprite (tilesets, as drawUnit draws what a unit carries) in frame 0. */
    public void drawItemIcon(Canvas g, int x, int y, int icon) {
        if (icon != -1 && this.tilesets.tiles[icon] != null) {
            this.tilesets.tiles[icon].draw(g, x, y, this.tilesets.image, 0);
        }
    }

    /**
     * A scheduled record comes due: its unit (null once it has left) stands on tile (col, row) and
     * takes event kind (handleEvent); reset first drops its targets and animation.
     */
    public void spawn(Unit2 unit, boolean reset, int col, int row, int kind) {
        if (unit == null) {
            return;
        }
        if (reset) {
            unit.clearTargets();
            unit.resetAnimation();
        }
        int[] pos = tilePosition(col, row);
        unit.posX = pos[0];
        unit.posY = pos[1];
        unit.currentCell = this.map.tiles[row][col];
        unit.handleEvent(kind);
    }

    /** Runs task id: the effects of that action (actions, as applyAction) with applyEffects' message options. */
    public void fireTask(int id, boolean showResult, String text, int[] args, int scale) {
        applyEffects(this.actions[id].effects, showResult, text, args, scale);
    }
}
