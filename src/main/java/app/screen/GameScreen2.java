package app.screen;

import java.io.IOException;
import java.util.Vector;

import app.billing.ItemInfo;
import app.core.Game;
import app.model.StageRecord;
import app.unit.District;
import app.unit.MapTile;
import app.unit.Unit2;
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
            case 11:
                this.openEnding();
                break;
            default:
                break;
        }
    }

    /** What a numbered command does with the pressed button (choice) as it closes. */
    protected boolean close() {
        switch (this.value) {
            case 11:
                return FrameTimer.getInstance().removeTask(new TitleScreen());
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

    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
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
}
