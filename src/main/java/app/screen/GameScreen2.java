package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.billing.ItemInfo;
import app.core.Game;
import app.core.MainScreen;
import app.core.Toolbar;
import app.model.Skill;
import app.unit.GameBoard;
import app.model.StageRecord;
import app.unit.District;
import app.unit.MapTile;
import app.unit.Unit2;
import ralrarex.android.layout.Palette;
import ralrarex.android.ui.Canvas;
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
    public Vector list;
    public String detail;
    public MapTile tile;
    public StageRecord stage;

    protected String[] lines;
    protected String[] buttons;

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
        this.lines = StringUtil.split(text, "\n");
        this.buttons = buttons.length() == 0 ? new String[0] : StringUtil.split(buttons, "\t");
    }

    /** Gives a numbered command its text and buttons; one left without text closes at once. */
    protected void open() {
        switch (this.value) {
            case 2:
            case 8:
                this.openMenu();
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
            default:
                break;
        }
        return this.finish();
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
            this.state2.drawButton(canvas, this.buttons[i], 20 + width * i + width / 2, rect[8] - 24, true, 0, i == this.level, this, null);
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
        this.level = Math.max(0, Math.min(this.level, this.menuEntries().length - 1));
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
        int[] rect = this.layoutBox(canvas, 200, height, Toolbar.NAMES[page], 6, 6, 6, 7);
        if (this.isReady()) {
            int top = 120 - height / 2;
            int length = Toolbar.PAGES.length;
            MainScreen.addTouchArea(canvas, 7, 20, top - 4, 30, 26, Toolbar.PAGE | Toolbar.PAGES[(page + length - 1) % length], Palette.of(4));
            MainScreen.addTouchArea(canvas, 7, 190, top - 4, 30, 26, Toolbar.PAGE | Toolbar.PAGES[(page + 1) % length], Palette.of(4));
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
