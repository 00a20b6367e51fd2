/*
 * Provides a base screen task that binds shared singletons, reads and writes settings through
 * packed integer keys, and draws centred dialog and menu frames. update must run before getValue,
 * setValue or either layout method, since it is the only place that fills state2, uiManager,
 * engine and application. Both layout methods fill and return the one shared layoutBounds array,
 * so each call overwrites the bounds that earlier callers still hold. render advances animTick,
 * which drives the arrows of layoutBox, while layoutDialog advances its own frameCounter.
 */
package app.screen;

import java.io.IOException;

import app.core.Core;
import app.core.MainScreen;
import app.core.StatusOverlay;
import app.core.Sounds;
import app.core.Game;
import ralrarex.android.input.InputEvent;
import ralrarex.android.task.Task;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

public class GameScreen extends Task {
    protected IApplication application;

    protected Game state2;

    // animation counter for the arrows of layoutDialog
    private int frameCounter;

    protected int tickCount;

    protected Command nextScreen;

    protected int lastCommand;

    protected int lastInput;

    protected int animTick;

    protected UiManager uiManager;

    protected FrameTimer engine;

    protected int[] layoutBounds;

    protected MainScreen soundEffect;

    protected StatusOverlay music;

    protected GameScreen(int id) {
        super(id);
    }

    /**
     * Groups digits in threes from the right, e.g. 1234567 gives "1,234,567" and -1000 gives
     * "-1,000"; the sign is set aside and put back at the front.
     */
    private static String createFormattedNumber(long value) {
        boolean negative = value < 0L;
        String digits = String.valueOf(Math.abs(value));
        String result = "";

        int position = 0;

        // The digits are walked from last to first, and a comma goes in before every third digit
        // counted from the right, never before the first one taken.
        for (int i = digits.length() - 1; i >= 0; --i) {
            if (position > 0 && position % 3 == 0) {
                result = "," + result;
            }

            result = digits.charAt(i) + result;
            ++position;
        }

        if (negative) {
            result = "-" + result;
        }

        return result;
    }

    /**
     * Only a prefix equal to a single backslash goes in front, e.g. 1500 gives "\1,500"; any other
     * string is put after, so "G" gives "1,500G". prefix must be non-null, because equals is
     * called on it.
     */
    public static String formatPrefixed(String prefix, long value) {
        return prefix.equals("\\") ? "\\" + createFormattedNumber(value) : createFormattedNumber(value) + prefix;
    }

    public static String combine(String s1, String s2) {
        return StringUtil.concat(s1, s2);
    }

    protected static boolean checkSupported() {
        return Localizer.isJapanese();
    }

    @Override
    public int getValue(int param1, int param2) {
        // the upper bits select the setting
        int sectionMask = ~65535;
        // Only the bits above the low 16 select the slot, so 0x60003 and 0x60000 both read
        // settings.values[10]; param2 is unused here, and an unknown key returns 0.
        int result = 0;

        switch (param1 & sectionMask) {
            case 393216:
                result = this.state2.settings.values[10];
                break;
            case 458752:
                result = this.state2.settings.values[11];
                break;
            case 524288:
                result = this.state2.config.values[3];
                break;
            case 589824:
                result = this.state2.config.values[4];
                break;
            case 655360:
                result = this.state2.config.values[26];
                break;
            case 720896:
                result = this.state2.config.values[25];
                break;
            case 1048576:
                result = this.state2.settings.values[40];
                break;
        }

        return result;
    }

    @Override
    public void render(Canvas canvas) {
        // The counter resets to 0 when it reaches Integer.MAX_VALUE, so the next increment never
        // overflows.
        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
    }

    @Override
    public boolean update() throws IOException {
        // The singletons are fetched again on every call; lastCommand goes back to -1 and the UI
        // manager is reset before returning false.
        this.application = IApplication.getInstance();
        this.state2 = Game.getInstance();
        this.uiManager = UiManager.getInstance();
        this.engine = FrameTimer.getInstance();
        this.soundEffect = Core.mainScreen;
        this.music = Core.statusOverlay;
        this.lastCommand = -1;
        this.uiManager.reset();
        return false;
    }

    protected final boolean openScreen(String title) {
        return this.pushForm(Command.message(title));
    }

    public boolean handleEvent(InputEvent event) {
        return true;
    }

    protected final int[] layoutDialog(Canvas canvas, int width, int height, String title, int offsetX, int offsetY, int offsetW) {
        // Allocated once and reused, and both layout methods write into this same array.
        if (this.layoutBounds == null) {
            this.layoutBounds = new int[12];
        }

        this.state2.drawDialogFrame(canvas, width, height, 0, title);

        if (Game.isActive(this)) {
            this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
            // frameCounter % 20 / 5 steps through 0 to 3, changing every 5 frames, so the left
            // arrow moves from x 34 to 31 and the right one from 203 to 206.
            int leftX = 34 - this.frameCounter % 20 / 5;
            int rightX = 203 + this.frameCounter % 20 / 5;

            if (BitUtils.testBits(4, 1)) {
                MainScreen.addTileEffect(canvas, 1, leftX, 7 + (240 - height) / 2, this.state2.sprites.parts[83], 3, 16);
            }

            if (BitUtils.testBits(4, 2)) {
                MainScreen.addTileEffect(canvas, 1, rightX, 7 + (240 - height) / 2, this.state2.sprites.parts[83], 1, 18);
            }
        }

        // The box is centred on (120, 120) and its content top sits 18 below the frame top. For
        // width 200 and height 100 this gives top 88, left 20, right 220, bottom 170, and
        // inclusive sizes of 201 by 83.
        this.layoutBounds[0] = 120 - height / 2 + 18;
        this.layoutBounds[3] = 120 - width / 2;
        this.layoutBounds[1] = this.layoutBounds[3] + width;
        this.layoutBounds[2] = this.layoutBounds[0] + height - 18;
        this.layoutBounds[4] = this.layoutBounds[1] - this.layoutBounds[3] + 1;
        this.layoutBounds[5] = this.layoutBounds[2] - this.layoutBounds[0] + 1;
        // Inner area: offsetX insets both sides, offsetY the top and offsetW the bottom. With 8, 4
        // and 6 on the box above, it spans 28 to 212 and 92 to 164, i.e. 185 by 73.
        this.layoutBounds[9] = this.layoutBounds[3] + offsetX;
        this.layoutBounds[7] = this.layoutBounds[1] - offsetX;
        this.layoutBounds[6] = this.layoutBounds[0] + offsetY;
        this.layoutBounds[8] = this.layoutBounds[2] - offsetW;
        this.layoutBounds[10] = this.layoutBounds[7] - this.layoutBounds[9] + 1;
        this.layoutBounds[11] = this.layoutBounds[8] - this.layoutBounds[6] + 1;

        if (BitUtils.testBits(4, 4)) {
            this.state2.drawDialogArea(canvas, this.layoutBounds[9], this.layoutBounds[6], this.layoutBounds[7], this.layoutBounds[8]);
        }

        return this.layoutBounds;
    }

    /**
     * Unlike layoutDialog, this route lets the caller's flags decide which arrows and whether the
     * inner area are drawn.
     */
    protected int[] layoutMenu(Canvas canvas, int width, int height, String title, int offsetX, int offsetY, int offsetW, int flags) {
        return this.layoutBox(canvas, width, height, title, offsetX, offsetY, offsetW, flags);
    }

    @Override
    public void setValue(int param1, int param2) {
        // the upper bits select the setting
        int sectionMask = ~65535;
        // Uses the same upper-bit keys as getValue, plus key 65536, which turns param2 into a
        // single flag bit (3 gives 8).
        ScreenLock screenLock = ScreenLock.getInstance();
        boolean assertCondition = true;

        switch (param1 & sectionMask) {
            case 65536:
                this.uiManager.setFlags(1 << param2);
                break;
            case 393216:
                this.state2.settings.values[10] = param2;
                // assertCondition is always true, so this enables only when param2 is 2.
                this.uiManager.setEnabled(param2 == 2 && assertCondition);
                this.state2.world.refresh();
                this.engine.requestRedraw();
                break;
            case 458752:
                this.state2.settings.values[11] = param2;
                break;
            case 524288:
                // Volume is only reapplied when the level changes, at 51 per step, so level 5
                // gives 255 and level 0 also mutes channel 0.
                if (this.state2.config.values[3] != param2) {
                    this.state2.config.values[3] = param2;
                    screenLock.setVolume(0, 51 * this.state2.config.values[3]);
                    screenLock.setMute(0, this.state2.config.values[3] == 0 && assertCondition);
                    screenLock.apply();
                }
                break;
            case 589824:
                if (this.state2.config.values[4] != param2) {
                    this.state2.config.values[4] = param2;
                    screenLock.setVolume(1, 51 * this.state2.config.values[4]);
                    screenLock.setMute(1, this.state2.config.values[4] == 0 && assertCondition);
                    screenLock.apply();
                    // Channel 1 additionally replays sound.channels[0] after its level changes.
                    screenLock.play(this.state2.sound.channels[0]);
                }
                break;
            case 655360:
                // After the value is stored, the nine world cursors are set to -1 before the
                // redraw.
                this.state2.config.values[26] = param2;
                this.state2.world.cursorA = -1;
                this.state2.world.cursorB = -1;
                this.state2.world.cursorC = -1;
                this.state2.world.cursorD = -1;
                this.state2.world.cursorE = -1;
                this.state2.world.cursorF = -1;
                this.state2.world.cursorG = -1;
                this.state2.world.cursorH = -1;
                this.state2.world.cursorI = -1;
                this.engine.requestRedraw();
                break;
            case 720896:
                // When ads are enabled the value is not stored; form 98 is pushed instead.
                if (!AppConfig.adsEnabled) {
                    this.state2.config.values[25] = param2;
                    if (param2 == -1) {
                        // A param2 of -1 hands -1 to setOrientation, while any other value
                        // reapplies the current orientation.
                        this.application.setOrientation(-1);
                    } else {
                        this.application.setOrientation(this.application.getOrientation());
                    }

                    this.state2.world.refresh();
                    this.engine.requestRedraw();

                    if (this.uiManager.getFocus() != null) {
                        this.uiManager.getFocus().setVisible(assertCondition);
                    }
                } else {
                    this.pushForm(new Command(98));
                }
                break;
            case 1048576:
                this.state2.settings.values[40] = param2;
                break;
        }

    }

    @Override
    public boolean runFrame() throws IOException, InterruptedException {
        // This wraps the same way as animTick and always returns true.
        this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
        return true;
    }

    protected final boolean openMessage(String nsUrl, String title) {
        // Unlike openScreen, the created command is kept in nextScreen before it is pushed.
        this.nextScreen = Command.createMessage(nsUrl, title);
        return this.pushForm(this.nextScreen);
    }

    protected int[] layoutBox(Canvas canvas, int width, int height, String title, int offsetX, int offsetY, int offsetW, int flags) {
        if (this.layoutBounds == null) {
            this.layoutBounds = new int[12];
        }

        // The frame is drawn 2 wider than width, but the bounds below are still computed from
        // width.
        this.state2.drawDialogFrame(canvas, width + 2, height, 0, title);

        if (Game.isActive(this)) {
            if (BitUtils.testBits(flags, 1)) {
                // The arrows sit 15 inside the box edges and are driven by animTick from render.
                // For width 200, the left arrow moves from x 35 to 32 and the right one from 205
                // to 208, at y 9 + (240 - height) / 2.
                MainScreen.addTileEffect(canvas, 1, 120 - width / 2 + 15 - this.animTick % 20 / 5, 9 + (240 - height) / 2, this.state2.sprites.parts[83], 3, 16);
            }

            if (BitUtils.testBits(flags, 2)) {
                int rightStart = width / 2 + 120 - 15;
                int rightX = rightStart + this.animTick % 20 / 5;
                MainScreen.addTileEffect(canvas, 1, rightX, 9 + (240 - height) / 2, this.state2.sprites.parts[83], 1, 18);
            }
        }

        this.layoutBounds[0] = 120 - height / 2 + 18;
        this.layoutBounds[3] = 120 - width / 2;
        this.layoutBounds[1] = this.layoutBounds[3] + width;
        this.layoutBounds[2] = this.layoutBounds[0] + height - 18;
        this.layoutBounds[4] = this.layoutBounds[1] - this.layoutBounds[3] + 1;
        this.layoutBounds[5] = this.layoutBounds[2] - this.layoutBounds[0] + 1;
        this.layoutBounds[9] = this.layoutBounds[3] + offsetX;
        this.layoutBounds[7] = this.layoutBounds[1] - offsetX;
        this.layoutBounds[6] = this.layoutBounds[0] + offsetY;
        this.layoutBounds[8] = this.layoutBounds[2] - offsetW;
        this.layoutBounds[10] = this.layoutBounds[7] - this.layoutBounds[9] + 1;
        this.layoutBounds[11] = this.layoutBounds[8] - this.layoutBounds[6] + 1;

        if (BitUtils.testBits(flags, 4)) {
            this.state2.drawDialogArea(canvas, this.layoutBounds[9], this.layoutBounds[6], this.layoutBounds[7], this.layoutBounds[8]);
        }

        return this.layoutBounds;
    }

    public final void setIndexedText(int index1, int index2) {
        // Both indexes go straight into Game.labels, so an index outside that array throws.
        this.showTitle(Game.labels[index1], Game.labels[index2]);
    }

    @Override
    public boolean canResume() {
        return true;
    }

    @Override
    public boolean isPausable() {
        // Returning true has a side effect: soundEffect is first removed from the Sounds instance.
        Sounds.getInstance().remove(this.soundEffect);
        return true;
    }

    protected final boolean isReady() {
        // This is the same check that gates arrow drawing in both layout methods.
        return Game.isActive(this);
    }
}
