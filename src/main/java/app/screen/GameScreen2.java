package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.billing.BillingManager;
import app.billing.ItemCatalog;
import app.billing.ItemEntry;
import app.billing.ItemInfo;
import app.core.Game;
import app.core.MainScreen;
import app.core.Toolbar;
import app.model.Building2;
import app.model.Skill;
import app.model.StageRecord;
import app.unit.District;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.Unit2;
import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StringUtil;

/**
 * The command/event screen (task id 4). value is the command number the screens hand over, with its
 * arguments in the public fields. A message command shows its text with the buttons of a
 * tab-separated list; the pressed button's position is kept in choice for the screen below.
 */
public class GameScreen2 extends GameScreen {

    public int value;
    public int screenId;
    public int level;
    // frames during which input is ignored
    public int delay;
    public long startTime;
    // -1 until a button is pressed
    public int choice = -1;
    public int index;
    // 100 opens the home URL from the map
    public int type;
    public int argX;
    public int argY;
    public int flag;
    public Unit2 unit;
    public District district;
    // command 28 as the map's district touch names its room
    public District target;
    public Vector list;
    public String detail;
    public MapTile tile;
    public StageRecord stage;

    protected String[] lines;
    protected String[] buttons;
    // command 98: the catalogue's ad-removal entry on offer
    private ItemEntry entry;

    public GameScreen2(int value) {
        super(4);
        this.value = value;
        this.index = value;
    }

    /** The screen for a delivered purchase: it names the item. */
    public static GameScreen2 fromSource(ItemInfo item) {
        return Command.message(item.getName());
    }

    public boolean isActive() {
        return this.isReady();
    }

    /** True while this screen is the one on top, as the overlay's clock and icon want. */
    public boolean isEnabled() {
        return this.isReady();
    }

    public int getFrameCount() {
        return this.tickCount;
    }

    @Override
    public boolean update() throws IOException {
        super.update();
        this.startTime = System.currentTimeMillis();
        if (this.lines == null) {
            this.open();
        }
        return true;
    }

    /** Sets the text and the tab-separated buttons shown; "" gives no button. */
    protected final void show(String text, String buttons) {
        // lines wider than the box break between characters; the map's hints break with <br>
        String[] parts = StringUtil.split(StringUtil.replace(text, "<br>", "\n"), "\n");
        Vector wrapped = new Vector();
        FontMetrics font = new FontMetrics();
        for (int i = 0; i < parts.length; ++i) {
            String line = parts[i];
            while (line.length() > 1 && font.measureWidth(line) > 190) {
                int end = line.length() - 1;
                while (end > 1 && font.measureWidth(line.substring(0, end)) > 190) {
                    --end;
                }
                wrapped.addElement(line.substring(0, end));
                line = line.substring(end);
            }
            wrapped.addElement(line);
        }
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        this.buttons = buttons.length() == 0 ? new String[0] : StringUtil.split(buttons, "\t");
    }

    /** Gives a numbered command its text and buttons; one left without text closes at once. */
    protected void open() {
        switch (this.value) {
            case 2:
            case 8:
                this.openMenu();
                break;
            case 11:
                this.openEnding();
                break;
            case 19: case 27: case 28: case 32: case 69: case 70: case 95:
                this.openInfo();
                break;
            case 33: case 44: case 51: case 58: case 62: case 91:
                this.openNotice();
                break;
            case 61:
                this.openExam();
                break;
            case 73:
                this.openMembers();
                break;
            case 98:
                this.openPurchase();
                break;
            default:
                break;
        }
    }

    /** What a numbered command does with the pressed button (choice) as it closes. */
    protected boolean close() {
        switch (this.value) {
            case 2:
            case 8:
                this.runMenuEntry();
                break;
            case 11:
                return FrameTimer.getInstance().removeTask(new TitleScreen());
            case 27: case 28: case 95:
                this.closeMove();
                break;
            case 44:
                this.closeNotice();
                break;
            case 58:
                this.closeEntry();
                break;
            case 61:
                this.closeExam();
                break;
            case 73:
                this.closeMembers();
                break;
            case 98:
                this.closePurchase();
                break;
            default:
                break;
        }
        return this.finish();
    }

    /**
     * Command 11, the game's end: its result, the ending's notice (event 102, taken off the queue) with
     * the funds and score prepareEnding stored as bests; it closes to the title.
     */
    private void openEnding() {
        Game game = Game.getInstance();
        this.show((String) ((Object[]) game.noticeQueue.lastElement())[1] + "\n资金 " + formatPrefixed("万", game.getFunds())
                + "\n分数 " + game.getScore(), "OK");
        game.clearMessage();
    }

    // ---- the numbered commands of the map and the boot

    /** Details of a placed object (19), a resident (27, 70, 95), a room (28), a viewing (32) or a contest's result (69). */
    private void openInfo() {
        District room = this.district != null ? this.district : this.target;
        Unit2 u = this.unit;
        switch (this.value) {
            case 19:
                app.model.Unit type = this.tile.getType();
                this.show(this.tile.getLabel() + (type != null && type.description != null ? "\n" + type.description : ""), "");
                break;
            case 27:
                // getAge counts years inclusively; the map's info bar labels it 第<0>年 too
                this.show(this.detail + "\n" + this.roomOf(u) + "\n" + StringUtil.format("第<0>年", String.valueOf(u.getAge())) + " " + this.jobOf(u), "搬家\t关闭");
                break;
            case 28:
                String names = "";
                for (int i = 0; i < room.units.size(); ++i) {
                    names += "\n" + ((Unit2) room.units.elementAt(i)).getName();
                }
                this.show(room.getLabel() + "\n房租 " + room.rent() + names, room.units.size() > 0 ? "搬家\t关闭" : "");
                break;
            case 32:
                this.show(room.getLabel() + "\n" + this.stage.name + "\n" + this.stage.description, "");
                break;
            case 69:
                // the entered contest (index is its id): the rank its category's amount gives, and its
                // reward, paid
                for (int i = 0; i < this.state2.buildings2.length; ++i) {
                    Building2 b = this.state2.buildings2[i];
                    if (b.id == this.index) {
                        this.state2.refreshBuilding(b, false);
                        b.result = b.level = b.toLevel(b.progress);
                        this.show(b.name + "\n" + b.getCategoryName() + " " + StringUtil.format("第<0>名", String.valueOf(b.level)) + "\n" + b.getRewardText(), "");
                        b.apply();
                    }
                }
                break;
            case 70:
                this.show(this.roomOf(u) + "\n" + u.getName() + "\n今天开始入住", "");
                break;
            default:
                this.show(this.roomOf(u) + "\n" + u.getName() + "\n要搬出去了", "找房间\t关闭");
                break;
        }
    }

    /** The map's and the boot's notices; 44 offers the home page, 58 the contests ready to enter. */
    private void openNotice() {
        switch (this.value) {
            case 33:
                this.show("现在没有活动中的人", "");
                break;
            case 44:
                // the home page first, so that back and the preset select keep to the notice
                this.show("游戏开始", "主页\t确认");
                this.level = 1;
                break;
            case 51:
                this.show(StringUtil.format("第<0>年结束了", String.valueOf(this.state2.data.values[0] + 1)), "");
                break;
            case 58:
                // the contests ready to enter, as the map counted them: a button each, and 取消
                this.list = new Vector();
                String names = "";
                for (int i = 0; i < this.state2.buildings2.length; ++i) {
                    Building2 b = this.state2.buildings2[i];
                    if (b.state == 1 && b.required <= b.progress && b.result != 1) {
                        this.list.addElement(b);
                        names += b.name + "\t";
                    }
                }
                this.show("排行的参赛准备好了", names + "取消");
                break;
            case 62:
                this.show("警卫来了", "");
                break;
            default:
                this.show("通信失败\n返回标题画面", "");
                break;
        }
    }

    /** The yearly job exam; values[43..45] keep it (unit id, args) so that the map reopens it until it is done. */
    private void openExam() {
        this.state2.data.values[43] = this.unit.uid;
        this.state2.data.values[44] = this.argX;
        this.state2.data.values[45] = this.argY;
        this.show(this.roomOf(this.unit) + "\n" + this.unit.getName() + "\n" + this.jobOf(this.unit) + "\n" + (this.flag == 1 ? "合格" : "不合格"), "");
    }

    /** A room's pending members, by name. */
    private void openMembers() {
        String names = this.district.getLabel();
        for (int i = 0; i < this.list.size(); ++i) {
            names += "\n" + ((Unit2) this.list.elementAt(i)).getName();
        }
        this.show(names, "");
    }

    /** The catalogue's ad-removal item (type 98), if the catalogue has one. */
    private void openPurchase() {
        for (int i = 0; i < ItemCatalog.groupedEntries.length; ++i) {
            for (int j = 0; j < ItemCatalog.groupedEntries[i].length; ++j) {
                if (ItemInfo.isAdFree(ItemCatalog.groupedEntries[i][j].getItem().type)) {
                    this.entry = ItemCatalog.groupedEntries[i][j];
                }
            }
        }
        if (this.entry == null) {
            this.show("现在不能购买", "");
        } else {
            ItemInfo item = this.entry.getItem();
            this.show(item.getName() + "\n" + item.getPrice() + "\n" + item.description, "购买\t取消");
        }
    }

    /** The first button of 27 and 95 picks a room for the resident (map mode 12), of 28 one for the household (mode 10). */
    private void closeMove() {
        if (this.choice != 0 || this.buttons.length == 0) {
            return;
        }
        MapScreen map = this.map();
        if (map == null) {
            return;
        }
        if (this.value == 28) {
            map.pickItem(this.district != null ? this.district : this.target);
        } else {
            map.pickEntity(this.unit);
        }
    }

    /** The home-page button: the map opens the home URL when its command ends with type 100. */
    private void closeNotice() {
        if (this.choice == 0) {
            this.type = 100;
        }
    }

    /** The chosen contest is entered (its notice 申请完毕); 取消 enters none. */
    private void closeEntry() {
        if (this.choice < this.list.size()) {
            ((Building2) this.list.elementAt(this.choice)).notifyUser();
        }
    }

    private void closeExam() {
        this.state2.data.values[43] = -1;
    }

    private void closeMembers() {
        this.list.removeAllElements();
    }

    /** The purchase is the store's: the billing stand-in answers unpaid and nothing is granted here. */
    private void closePurchase() {
        if (this.choice == 0 && this.entry != null) {
            BillingManager.purchase(this.entry);
        }
    }

    private String roomOf(Unit2 u) {
        return u.owner != null ? u.owner.getLabel() : "";
    }

    private String jobOf(Unit2 u) {
        return u.homeIndex >= 0 && u.homeIndex < this.state2.buildings.length && this.state2.buildings[u.homeIndex] != null ? this.state2.buildings[u.homeIndex].name : "";
    }

    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
        if (this.menuOpen) {
            this.renderMenu(canvas);
            return;
        }
        if (this.lines == null) {
            return;
        }
        int height = 18 + 16 * this.lines.length + (this.buttons.length > 0 ? 34 : 8);
        int[] rect = this.layoutDialog(canvas, 200, height, null, 4, 4, 4);
        canvas.setColor(Canvas.rgb(0, 0, 0));
        for (int i = 0; i < this.lines.length; ++i) {
            canvas.drawString(this.lines[i], 120, rect[6] + 2 + 16 * i, Canvas.HCENTER);
        }
        int width = 200 / Math.max(this.buttons.length, 1);
        for (int i = 0; i < this.buttons.length; ++i) {
            int[] box = this.state2.drawButton(canvas, this.buttons[i], 20 + width * i + width / 2, rect[8] - 24, true, 0, i == this.level, this, null);
            if (this.isReady()) {
                MainScreen.addTouchArea(canvas, 3, box[0], box[1], box[2], box[3], ENTRY | i, Palette.getInstance().area(0, 0, 10, 10));
            }
        }
        if (this.buttons.length == 0 && this.isReady()) {
            MainScreen.addTouchArea(canvas, 3, rect[9], rect[6], rect[7] - rect[9], rect[8] - rect[6], ENTRY, Palette.getInstance().area(0, 0, 10, 10));
        }
    }

    /**
     * Left and right move level over the buttons, select presses the one at level, and back presses
     * the last. A message without buttons closes on select or back.
     */
    @Override
    public boolean runFrame() throws IOException, InterruptedException {
        super.runFrame();
        if (this.delay > 0) {
            --this.delay;
            return true;
        }
        if (this.menuOpen) {
            return this.runMenu();
        }
        if (this.lines == null) {
            return this.close();
        }
        if (this.buttons.length > 0 && this.uiManager.isPressed(UiManager.KEY_LEFT)) {
            this.level = (this.level + this.buttons.length - 1) % this.buttons.length;
        } else if (this.buttons.length > 0 && this.uiManager.isPressed(UiManager.KEY_RIGHT)) {
            this.level = (this.level + 1) % this.buttons.length;
        } else if (this.uiManager.isPressed(UiManager.KEY_SELECT)) {
            this.choice = this.level;
            return this.close();
        } else if (Game.isKeyPressed(3)) {
            this.choice = Math.max(this.buttons.length - 1, 0);
            return this.close();
        }
        return true;
    }

    // ---- Commands 8 and 2 (the map's cancel): the map's menu. screenId is the page (a button of
    // Toolbar.PAGES), level the selected entry; an entry calls the map and closes the menu.

    private static final int ENTRY = 13 << 16;
    // the settings page: GameScreen's value sections, their labels and highest values
    private static final int[] SETTINGS = {6, 7, 8, 9, 10, 11, 16};
    private static final String[] SETTING_NAMES = {"画面效果", "设定7", "BGM音量", "SE音量", "语言", "画面方向", "设定16"};
    private static final int[] SETTING_MAX = {2, 1, 5, 5, 1, 1, 1};

    private boolean menuOpen;

    private void openMenu() {
        this.menuOpen = true;
        this.setIndexedText(0, 3);
        if (this.pageIndex() == -1) {
            this.screenId = Toolbar.PAGES[0];
        }
        // the menu (8) opens at its page's remembered entry, so turning the page keeps 建设's chosen chip
        int entry = this.value == 8 ? this.state2.menu.items[this.screenId].selected : this.level;
        this.level = Math.max(0, Math.min(entry, this.menuEntries().length - 1));
    }

    private int pageIndex() {
        for (int i = 0; i < Toolbar.PAGES.length; i++) {
            if (Toolbar.PAGES[i] == this.screenId) {
                return i;
            }
        }
        return -1;
    }

    private MapScreen map() {
        for (int i = this.engine.getTaskCount() - 1; i >= 0; --i) {
            if (this.engine.getTaskAt(i) instanceof MapScreen) {
                return (MapScreen) this.engine.getTaskAt(i);
            }
        }
        return null;
    }

    /** The plans the current stage offers: those whose mask has the stage's bit. */
    private Vector plans() {
        Vector plans = new Vector();
        int stage = this.state2.board.currentLevel;
        for (int i = 0; stage < GameBoard.tilePositions.length && i < this.state2.skills.length; i++) {
            if (this.state2.skills[i] != null && this.state2.skills[i].hasBit(stage)) {
                plans.addElement(this.state2.skills[i]);
            }
        }
        return plans;
    }

    private String[] menuEntries() {
        String[] entries = new String[0];
        switch (this.screenId) {
            case 0:
                entries = new String[this.state2.unitTypes.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = this.state2.unitTypes[i].name;
                }
                break;
            case 1:
                entries = new String[] {"门", "摆设", "撤除", "破坏", "移动"};
                break;
            case 5:
                entries = new String[] {"保存", "标题画面"};
                break;
            case 6:
                entries = new String[SETTINGS.length];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = SETTING_NAMES[i] + " " + this.getValue(SETTINGS[i] << 16, 0);
                }
                break;
            case 10:
                Vector plans = this.plans();
                entries = new String[plans.size()];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = ((Skill) plans.elementAt(i)).name;
                }
                break;
        }
        return entries;
    }

    private void turnPage(int page) {
        this.state2.menu.items[this.screenId].setSelected(this.level);
        this.screenId = page;
        this.level = Math.max(0, Math.min(this.state2.menu.items[page].selected, this.menuEntries().length - 1));
        // the next page's box may be smaller: the map below is drawn again
        this.engine.requestRedraw();
    }

    /** Up and down move over the entries, left and right turn the page, select runs the entry (on the settings page it steps the value) and back closes. */
    private boolean runMenu() {
        int count = this.menuEntries().length;
        int page = this.pageIndex();
        if (count > 0 && this.uiManager.isKeyRepeated(UiManager.KEY_UP)) {
            this.level = (this.level + count - 1) % count;
        } else if (count > 0 && this.uiManager.isKeyRepeated(UiManager.KEY_DOWN)) {
            this.level = (this.level + 1) % count;
        } else if (this.uiManager.isKeyRepeated(UiManager.KEY_LEFT)) {
            this.turnPage(Toolbar.PAGES[(page + Toolbar.PAGES.length - 1) % Toolbar.PAGES.length]);
        } else if (this.uiManager.isKeyRepeated(UiManager.KEY_RIGHT)) {
            this.turnPage(Toolbar.PAGES[(page + 1) % Toolbar.PAGES.length]);
        } else if (count > 0 && this.uiManager.isKeyPressed(UiManager.KEY_SELECT)) {
            if (this.screenId != 6) {
                this.choice = this.level;
                return this.close();
            }
            int key = SETTINGS[this.level] << 16;
            this.setValue(key, (this.getValue(key, 0) + 1) % (SETTING_MAX[this.level] + 1));
        } else if (Game.isKeyPressed(3)) {
            return this.finish();
        }
        return true;
    }

    private void runMenuEntry() {
        this.state2.menu.items[this.screenId].setSelected(this.level);
        MapScreen map = this.map();
        int type = this.state2.menu.items[0].selected;
        if (this.screenId == 0) {
            map.beginPlacement(this.level);
        } else if (this.screenId == 1) {
            switch (this.level) {
                case 0:
                    map.beginPlacement(type, null);
                    break;
                case 1:
                    map.selectMove(type);
                    break;
                case 2:
                    map.enterRoadMode();
                    break;
                case 3:
                    map.enterWallMode();
                    break;
                default:
                    map.enterRemoveMode();
                    break;
            }
        } else if (this.screenId == 5 && this.level == 0) {
            this.state2.save(false);
            this.openScreen("保存完毕");
        } else if (this.screenId == 5) {
            this.engine.removeTask(new TitleScreen());
        } else if (this.screenId == 10) {
            map.focusGoal((Skill) this.plans().elementAt(this.level));
        }
    }

    @Override
    public int getValue(int key, int id) {
        return (key & ~65535) == Toolbar.PAGE ? this.screenId : (key & ~65535) == ENTRY ? this.level : super.getValue(key, id);
    }

    @Override
    public void setValue(int key, int value) {
        if ((key & ~65535) == Toolbar.PAGE) {
            this.turnPage(value);
        } else if ((key & ~65535) == ENTRY) {
            this.level = value;
        } else {
            super.setValue(key, value);
        }
    }

    /** The page in a box titled with its button's label, arrows to the pages beside it, one touch area an entry. */
    private void renderMenu(Canvas canvas) {
        String[] entries = this.menuEntries();
        int page = this.pageIndex();
        int rows = Math.min(entries.length, 8);
        int height = 30 + 18 * Math.max(rows, 1);
        int[] rect = this.layoutBox(canvas, 200, height, Toolbar.NAMES[page], 6, 6, 6, 4);
        if (this.isReady()) {
            int top = 120 - height / 2;
            int length = Toolbar.PAGES.length;
            MainScreen.addTouchArea(canvas, 20, 20, top - 4, 30, 26, Toolbar.PAGE | Toolbar.PAGES[(page + length - 1) % length], Palette.of(4));
            MainScreen.addTouchArea(canvas, 21, 190, top - 4, 30, 26, Toolbar.PAGE | Toolbar.PAGES[(page + 1) % length], Palette.of(4));
        }
        int first = Math.max(0, Math.min(this.level - rows + 1, entries.length - rows));
        for (int i = 0; i < rows; i++) {
            int y = rect[6] + 3 + 18 * i;
            if (first + i == this.level) {
                canvas.setColor(200, 200, 255);
                canvas.fillRect(rect[9] + 2, y, rect[10] - 4, 18);
            }
            if (this.isReady()) {
                MainScreen.addTouchArea(canvas, 3, rect[9] + 2, y, rect[10] - 4, 18, ENTRY | first + i, Palette.of(4));
            }
            canvas.setColor(Canvas.rgb(0, 0, 0));
            canvas.drawString(entries[first + i], rect[9] + 10, y + 2);
        }
    }
}
