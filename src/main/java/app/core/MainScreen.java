/*
 * Maintains a single overlay screen that draws widget decorations such as arrows, sliders, scroll
 * bars and highlights, and registers touch regions (LayoutItem objects) for the task currently run
 * by FrameTimer. It also turns input on those regions into key presses on UiManager or into values
 * written to the current task's key/value store. placeEffect is the shared path for every region:
 * it optionally draws when a canvas is given, then drops the region when another task is on top,
 * builds a hit rectangle from layoutTable margins, clamps and rescales it, and trims overlaps with
 * neighbouring regions. drawEffects adds derived regions each frame and drains the pulse boxes
 * that placeEffect queued. saveScreenshot renders the task stack into an off-screen buffer sized
 * to the view, can write that buffer to external storage, and then blits it. loadImages and
 * getInstance must run before any drawing or static helper touches frames or instance.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.Environment;

import app.screen.FrameTimer;
import app.screen.GameScreen;
import app.screen.GameScreen2;
import app.screen.MapScreen;
import app.screen.Renderer;
import friends.FriendManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.layout.Animator;
import ralrarex.android.input.InputEvent;
import ralrarex.android.layout.LayoutItem;
import ralrarex.android.layout.Palette;
import ralrarex.android.frame.TaskItem;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.TileInfo;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;
import ralrarex.android.util.BitUtils;

/**
 * Singleton layer: the constructor is private and the static helpers dereference instance
 * directly, so getInstance must have run once before any of them is called.
 */
public final class MainScreen extends Animator {

    /**
     * Stands in for a zero key value in the click handlers; 1 << 20 is 1048576, the same mask that
     * plain clicks pass to pressKey.
     */
    private static final int SOUND_NORMAL_CLICK = 20;
    /**
     * Created lazily by getInstance; every static helper except reset uses it without a null
     * check.
     */
    protected static MainScreen instance;
    /**
     * Parallel to imageSizes and indexed by column 0 of frameTable; loadImages reads one image per
     * name.
     */
    protected static final String[] imageNames = {"buttoneffect.png"};
    /**
     * Reference width against which frameTable source coordinates are written; drawFrame scales
     * them by actual width divided by this value, so a 256-pixel-wide image gives a factor of 2.
     */
    protected static final int[] imageSizes = {128};
    /**
     * Each row is {image index, x offset, y offset, source x, source y, source width, source
     * height}; offsets and on-screen size are multiplied by 0.75, while source values are
     * multiplied by the image scale factor.
     */
    public static final int[][] frameTable = {{0, -5, -8, 0, 57, 15, 20}, {0, -4, -8, 15, 57, 15, 20}, {0, -9, -12, 31, 57, 20, 26}, {0, -6, -12, 52, 57, 20, 26}, {0, -11, -11, 1, 85, 22, 21}, {0, -11, -11, 24, 85, 22, 21}, {0, -14, -14, 47, 85, 28, 28}, {0, -14, -14, 76, 85, 28, 28}, {0, 0, 0, 70, 1, 7, 26}, {0, 0, 0, 78, 1, 8, 26}, {0, 0, 0, 87, 1, 7, 26}, {0, -2, -13, 73, 57, 9, 23}};
    /**
     * One row per item id 0 to 34: {left, right, top and bottom margins added around the hit box,
     * 1 to give the id its own bit in the overlap-split mask, 1 to clamp the hit box to the view}.
     * Id 11's right margin of -10 pulls the right edge inward.
     */
    protected static final int[][] layoutTable = {{10, 10, 10, 10, 1, 1}, {100, 100, 100, 20, 1, 1}, {31, 31, 18, 18, 1, 1}, {16, 16, 8, 8, 1, 1}, {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 1, 1}, {40, 40, 10, 10, 1, 1}, {40, 40, 10, 10, 1, 1}, {240, 240, 10, 10, 1, 1}, {80, -10, 3, 3, 1, 1}, {20, 40, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0}, {20, 40, 0, 0, 0, 1}, {20, 40, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 1, 1}, {0, 0, 0, 0, 1, 1}, {10, 10, 240, 240, 1, 1}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    /**
     * Filled by loadImages; null until it runs, and drawFrame and createSprite read it without
     * checks.
     */
    protected static Image[] frames;
    /**
     * Queue of int[]{0, x, y, width, height} boxes filled by placeEffect for the selected item and
     * drained at the end of every drawEffects call.
     */
    protected Vector pendingBoxes = new Vector();
    /**
     * Advances once per drawEffects call and drives the sine-based highlight alpha and the
     * blinking outline inset in placeEffect.
     */
    private int animTick;
    protected IApplication application;
    /**
     * Reused two-element buffer {thumb y, thumb height} so drawing a scroll bar allocates nothing;
     * its contents change on the next scroll-bar draw.
     */
    private int[] scratchRange;
    protected UiManager soundPlayer;
    protected EffectFactory effectFactory;
    protected FrameTimer stageManager;
    protected FontMetrics viewport;
    /**
     * Key of the item picked by a first tap on a flag-16 item; -1 means nothing is selected, and
     * reset() restores that.
     */
    private long selectedId;
    /**
     * Drives the pulse phase in drawEffects; it advances once per queued box drawn and is zeroed
     * by reset() and by action 0 on a type 16 item.
     */
    private int scrollTick;
    /**
     * Set just before a notice built with this screen is posted to the application handler, so it
     * holds the text for that notice.
     */
    String statusMessage;
    /**
     * Off-screen image sized to the view divided by the scale percent; saveScreenshot recreates it
     * whenever that size changes.
     */
    protected Image screenBuffer;
    protected Canvas canvas;
    /**
     * Checked and cleared by saveScreenshot on the next frame; nothing is written while
     * screenBuffer is still null.
     */
    private boolean saveRequested;
    /**
     * 0 saves a full-size composite with the status overlay on top; any other value saves the
     * buffer scaled by that percent.
     */
    private int saveScale;
    /**
     * Copied from palette flag 0x200 of the last scroll bar placed; when set, id 11 hit boxes gain
     * 120 units on the right.
     */
    private boolean wideLayout;
    /**
     * When null, saveScreenshot builds a timestamp name ending in .png.
     */
    private String fileName;

    /**
     * Draws a frameTable entry stretched to w by h. The destination is moved by the entry's
     * offsets times 0.75, and the source rectangle is scaled and rounded with +0.5. With a
     * 256-wide image (scale 2), entry 0 reads source (0, 114, 30, 40) and lands at (x - 3.75, y -
     * 6).
     */
    private static void drawFrame(Canvas gfx, float x, float y, float w, float h, int frameIndex) {
        int[] entry = frameTable[frameIndex];
        Image image = frames[entry[0]];
        float scale = (float) image.getWidth() / (float) imageSizes[entry[0]];
        gfx.drawImage(image, x + (entry[1] * 0.75f), y + (entry[2] * 0.75f), w, h, (int) ((entry[3] * scale) + 0.5f), (int) ((entry[4] * scale) + 0.5f), (int) ((entry[5] * scale) + 0.5f), (int) ((entry[6] * scale) + 0.5f));
    }

    /**
     * Draws the entry at its own size times 0.75. For entry 6, a 28 by 28 cell shifted by -14 in
     * each axis gives 21 by 21 drawn at x - 10.5, y - 10.5, which centres it on (x, y).
     */
    private static void drawFrameCentered(Canvas gfx, float x, float y, int frameIndex) {
        int[] entry = frameTable[frameIndex];
        drawFrame(gfx, x, y, entry[5] * 0.75f, entry[6] * 0.75f, frameIndex);
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: (0,0,10,10) and
     * (10,0,5,5) give 0 <= 15, 0 <= 5, 10 >= 10 and 10 >= 0, which is true.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && y1 <= y2 + h2 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    /**
     * Captures the other singletons once and takes the application scale percent, which getScale
     * later returns for all logical-to-pixel conversions.
     */
    private MainScreen() {
        this.scratchRange = new int[2];
        this.animTick = 0;
        this.application = IApplication.getInstance();
        this.soundPlayer = UiManager.getInstance();
        this.effectFactory = EffectFactory.getInstance();
        this.stageManager = FrameTimer.getInstance();
        setScale(IApplication.getInstance().getScalePercent());
        this.viewport = new FontMetrics();
        this.selectedId = -1L;
        this.scrollTick = 0;
    }

    /**
     * Registers an id 4 region covering the whole logical view, with no drawing because the canvas
     * is null; slot is passed as the state and decides which key the region writes.
     */
    public static LayoutItem spawnEffect(int slot, Palette palette) {
        MainScreen screen = instance;
        return screen.placeEffect(null, 4, 0, 0, screen.getCenterX(), instance.getCenterY(), slot, palette);
    }

    /**
     * Same whole-view region as spawnEffect but with id 2 and state 0.
     */
    public static LayoutItem spawnDefaultEffect(Palette palette) {
        MainScreen screen = instance;
        return screen.placeEffect(null, 2, 0, 0, screen.getCenterX(), instance.getCenterY(), 0, palette);
    }

    /**
     * Plain region with state 0 and no palette; it draws only for ids that placeEffect decorates.
     */
    public static LayoutItem addEffect(Canvas gfx, int id, int x, int y, int w, int h) {
        return instance.placeEffect(gfx, id, x, y, w, h, 0, null);
    }

    public static LayoutItem addEffectOfType(Canvas gfx, int id, int x, int y, int w, int h, int type) {
        return instance.placeEffect(gfx, id, x, y, w, h, type, null);
    }

    /**
     * Full form of the wrappers above; palette carries flags, ranges and margins for the widget
     * kinds that need them.
     */
    public static LayoutItem addTouchArea(Canvas gfx, int id, int x, int y, int w, int h, int state, Palette palette) {
        return instance.placeEffect(gfx, id, x, y, w, h, state, palette);
    }

    public static LayoutItem addTileEffect(Canvas gfx, int id, int x, int y, Sprite tileSet, int frameIndex, int state) {
        return addTileEffectWithHandler(gfx, id, x, y, tileSet, frameIndex, state, null);
    }

    /**
     * Builds a region around one sprite frame: the hit box is the frame's bounds moved to (x, y).
     * For ids 1, 18, 23 and 33 an arrow frame is drawn instead of the tile, and id 26 draws the
     * tile and enlarges its box. The anchor saved on the item is what handleEvent later uses as
     * the start point for createSprite.
     */
    public static LayoutItem addTileEffectWithHandler(Canvas gfx, int id, int x, int y, Sprite tileSet, int frameIndex, int state, Palette palette) {
        LayoutItem item;
        short[] geometry = tileSet.getBounds(frameIndex);
        if (gfx != null) {
            TileInfo info = tileSet.getInfo();
            switch (id) {
                case 1:
                case 18:
                case 23:
                case 33:
                    // Picks the lit arrow frame pair when isAvailable is true; frameIndex 3
                    // selects one direction of each pair.
                    if (instance.isAvailable(id, state)) {
                        drawFrameCentered(gfx, x, y, frameIndex == 3 ? 2 : 3);
                        break;
                    } else {
                        drawFrameCentered(gfx, x, y, frameIndex == 3 ? 0 : 1);
                        break;
                    }
                case 26:
                    tileSet.draw(gfx, x, y, info.data, frameIndex);
                    if (frameIndex == 0) {
                        // Frame 0 grows 40 to the left, 20 upward, and ends 5 past its right edge
                        // and 20 below; any other frame grows only 5 to the left and ends 40 past
                        // its right edge.
                        geometry[0] = (short) (geometry[0] - 40);
                        geometry[1] = (short) (geometry[1] - 20);
                        geometry[2] = (short) (geometry[2] + 45);
                        geometry[3] = (short) (geometry[3] + 40);
                        break;
                    } else {
                        geometry[0] = (short) (geometry[0] - 5);
                        geometry[1] = (short) (geometry[1] - 20);
                        geometry[2] = (short) (geometry[2] + 45);
                        geometry[3] = (short) (geometry[3] + 40);
                        break;
                    }
                default:
                    break;
            }
        }
        // Coordinates are still relative to the canvas origin here; placeEffect adds the origin
        // itself when a canvas is given.
        LayoutItem item2 = instance.placeEffect(gfx, id, x + geometry[0], y + geometry[1], geometry[2], geometry[3], state, palette);
        // placeEffect returns null when another task is on top, when palette flag 0x40 is set, or
        // when layout is disabled; in those cases no anchor is stored.
        if (item2 == null) {
            item = null;
        } else {
            item = item2;
            if (gfx == null) {
                // With a canvas, the anchor is made absolute by adding the origin, matching the
                // absolute coordinates placeEffect gives the hit box.
                item2.setAnchor(x, y, frameIndex);
            } else {
                item2.setAnchor(gfx.getOriginX() + x, gfx.getOriginY() + y, frameIndex);
            }
        }
        return item;
    }

    /**
     * Splits a packed value into its key, the upper 16 bits, and the value stored under it,
     * element 1 of BitUtils.splitInt.
     */
    private void applyEffectMask(int payload, LayoutItem item) {
        applyEffectMask(-65536 & payload, BitUtils.splitInt(payload)[1], item);
    }

    /**
     * Writes payload under the upper 16 bits of prefix in the current task, skipping a zero key;
     * with prefix 196608 the key is 0x30000. Then each of the item's linked palette values is
     * written, each under its own upper half and with its own split value. The current task must
     * exist even when item is null.
     */
    private void applyEffectMask(int prefix, int payload, LayoutItem item) {
        TaskItem handler = stageManager.getCurrentTask();
        int merged = prefix & -65536;
        if (merged != 0) {
            handler.setValue(merged, payload);
        }

        if (item == null || item.palette == null || item.palette.linkedValues == null) {
            return;
        }

        // linked values follow the same payload
        int[] masks = item.palette.linkedValues;
        for (int index = 0; index < masks.length; index++) {
            handler.setValue(masks[index] & -65536, BitUtils.splitInt(masks[index])[1]);
        }
    }

    /**
     * Only action 5 does anything. A zero state becomes 20; when element 0 of BitUtils.splitInt is
     * zero the state is a key bit (state 0 gives pressKey(1 << 20)), otherwise it is a packed
     * write to the task.
     */
    private void handleStateEffect(int prefix, int rawState, InputEvent event) {
        int state = rawState == 0 ? SOUND_NORMAL_CLICK : rawState;
        boolean audioPass = BitUtils.splitInt(state)[0] == 0;

        switch (prefix) {
            case 5:
                if (audioPass) {
                    soundPlayer.pressKey(1 << state);
                    break;
                } else {
                    applyEffectMask(state, event.item);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * An exception ends the loop with no report, and entries not yet read stay null.
     */
    public static void loadImages(Archive archive) {
        try {
            frames = new Image[imageNames.length];
            int i = 0;
            while (i < frames.length) {
                frames[i] = Image.fromBytes(archive.readBytes(imageNames[i]));
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs in three phases: optional drawing when gfx is non-null, an early null return when a
     * different task is on top, and hit-box construction. The hit box is built from margins,
     * clamps, offset and zoom correction, and then split against overlapping neighbours. Draw-only
     * changes to x, y, w and h (slider knob, scroll thumb, drag area) also reshape the hit box
     * that follows.
     */
    private LayoutItem placeEffect(Canvas gfx, int id, int x, int y, int w, int h, int state, Palette palette) {
        if (gfx != null) {
            // Ids 21 and 20 draw an arrow 15 units inside the right or left edge, vertically
            // centred, lit when isAvailable is true.
            if (id == 21) {
                if (isAvailable(id, state)) {
                    drawFrameCentered(gfx, x + w - 15, h / 2 + y, 6);
                } else {
                    drawFrameCentered(gfx, x + w - 15, h / 2 + y, 4);
                }
            } else if (id == 20) {
                if (isAvailable(id, state)) {
                    drawFrameCentered(gfx, x + 15, h / 2 + y, 7);
                } else {
                    drawFrameCentered(gfx, x + 15, h / 2 + y, 5);
                }
            } else if (id == 19) {
                // slider track and knob
                int barY = (h - 4) / 2 + y;
                // Slider: the track is two stacked fills, 4 units and 2 units high, centred in h.
                // The knob sits at the stored value times step, where step = (w - 2) / (bounds[4]
                // - 1); w = 102 with 11 positions gives step 10, so value 3 puts the knob at x +
                // 30. The palette must carry at least five bounds with bounds[4] above 1.
                gfx.setColor(30, 30, 30);
                gfx.fillRect(x + 1, barY, w - 2, 4.0F);
                gfx.fillRect(x, barY + 1, w, 2.0F);
                int step = (w - 2) / (palette.bounds[4] - 1);
                drawFrameCentered(gfx, readValue(state) * step + x, barY + 2, 11);
                // Narrows the hit box to a 32-wide strip that starts 15 to the left of the knob,
                // so only the knob itself can be grabbed.
                x = readValue(state) * step + x - 15;
                w = 32;
            } else if (id == 12 || id == 14 || id == 15) {
                // scroll bar
                int total = palette.range[0];
                // Scroll bars read palette.range {total items, visible items}, so palette must be
                // non-null for ids 12, 14 and 15.
                int visible = palette.range[1];
                boolean pressed = isPressed(id, state);
                int[] thumb = null;
                // When everything fits there is nothing to drag, so the bar is treated as not
                // pressed.
                if (total <= visible) {
                    pressed = false;
                }
                if (pressed) {
                    // Starting a drag clears any selection and the pulse tick.
                    reset();
                }
                wideLayout = palette != null && (palette.flags & 0x200) != 0;
                if (id == 12 || id == 14) {
                    int offset = readValue(state);
                    // last becomes the larger of total - 1 and visible - 1, and never below 0, so
                    // the divisions below have a positive divisor.
                    int last = total - 1;
                    if (last < visible - 1) {
                        last = visible - 1;
                    }
                    gfx.setColor(Canvas.rgb(0, 56, 122));
                    gfx.fillRect(x - 1, y - 1, w + 2, h + 2);
                    gfx.setColor(Canvas.rgb(87, 123, 159));
                    gfx.fillRect(x + 1, y, 1.0F, h - 2);
                    gfx.setColor(Canvas.rgb(87, 123, 159));
                    gfx.fillRect(x, y, w, 1.0F);
                    gfx.setColor(Canvas.rgb(87, 123, 159));
                    gfx.fillRect(x, y - 1 + h - 2, w, 1.0F);
                    if (last < 0) {
                        last = 0;
                    }
                    // Thumb position and height are proportional to last + 1: total 50, visible
                    // 10, h 100 and offset 20 give thumbY = y + 40 and thumbH = 20.
                    int thumbY = offset * h / (last + 1) + y;
                    last++;
                    int thumbH = visible * h / last;
                    // A thumb rounded to zero height is skipped, so thumb stays null and the hit
                    // box keeps the full bar size.
                    if (thumbH <= 0) {
                        thumb = null;
                    } else {
                        int color;
                        if (pressed) {
                            color = Canvas.rgb(240, 130, 0);
                        } else {
                            color = Canvas.rgb(255, 205, 73);
                        }
                        gfx.setColor(color);
                        gfx.fillRect(x, thumbY, w, thumbH);
                        gfx.setColor(color);
                        gfx.fillRect(x, thumbY, 1.0F, 1.0F);
                        gfx.fillRect(x + w - 1, thumbY, 1.0F, 1.0F);
                        gfx.fillRect(x, thumbY + thumbH - 2, 1.0F, 1.0F);
                        gfx.fillRect(x + w - 1, thumbY + thumbH - 2, 1.0F, 1.0F);
                        scratchRange[0] = thumbY;
                        scratchRange[1] = thumbH;
                        thumb = scratchRange;
                    }
                }
                if (thumb != null) {
                    // While dragging a bar that can scroll, flag 0x20 makes the clamp below skip
                    // this item, and the hit box becomes a 125 by 2000 band starting 30 left of
                    // the bar. The drag therefore keeps tracking when the finger leaves the bar.
                    if (pressed && total - visible > 0) {
                        palette.flags |= 0x24;
                        if (id == 15) {
                            int baseX;
                            int px;
                            int baseY;
                            if (gfx != null) {
                                baseX = gfx.getOriginX();
                                baseY = gfx.getOriginY();
                                px = x + baseX;
                                y += baseY;
                            } else {
                                baseY = 0;
                                baseX = 0;
                                px = x;
                            }
                            if (gfx != null && gfx.getZoom() != getScale()) {
                                double ratio = (double) gfx.getZoom() / getScale();
                                w = (int) (w * ratio);
                                h = (int) (h * ratio);
                                px = (int) ((px - baseX) * ratio) + baseX + gfx.getOffset()[0] * 100 / getScale();
                                y = (int) ((y - baseY) * ratio) + baseY + gfx.getOffset()[1] * 100 / getScale();
                            }
                            palette.bounds = new int[]{px, y, w, h, 0, total, readValue(state), visible};
                        } else {
                            int px;
                            if (gfx != null) {
                                px = gfx.getOriginX() + x;
                                y += gfx.getOriginY();
                            } else {
                                px = x;
                            }
                            // With one visible row the bar keeps its absolute bounds. Otherwise
                            // scrollStep is free track per scroll unit, at least 1: h 100, thumb
                            // 20, total 50 and visible 10 give 80 / 40 = 2.
                            if (visible == 1) {
                                palette.bounds = new int[]{px, y, w, h, 0, total};
                            } else {
                                palette.scrollStep = (h - thumb[1]) / (total - visible);
                                if (palette.scrollStep <= 0) {
                                    palette.scrollStep = 1;
                                }
                            }
                        }
                        x -= 30;
                        y = -1000;
                        w = 125;
                        h = 2000;
                    } else {
                        // When not dragging, the hit box is a 5-wide strip at the thumb; the id 12
                        // and 14 margins then widen it to 65.
                        y = thumb[0];
                        w = 5;
                        h = thumb[1];
                    }
                }
            }
        }
        // Drawing above has already happened. When a different task is on top, the region is
        // registered only if both tasks are kind 4 and both report isActive.
        if (stageManager.top() != stageManager.getCurrentTask()) {
            Task current = stageManager.getCurrentTask();
            Task pending = stageManager.top();
            if (current.getKind() != pending.getKind() || current.getKind() != 4 || !((GameScreen2) current).isActive() || !((GameScreen2) pending).isActive()) {
                return null;
            }
        }
        LayoutItem item;
        // Palette flag 0x40 keeps the drawing but registers no region.
        if (palette != null && (palette.flags & 0x40) != 0) {
            item = null;
        } else {
            // The canvas origin is folded into x and y and zeroed while drawing the highlights;
            // the finally block restores it even on the early return when layout is disabled.
            int originX = 0;
            int originY = 0;
            if (gfx != null) {
                originX = gfx.getOriginX();
                originY = gfx.getOriginY();
                x += originX;
                y += originY;
                gfx.setOrigin(0, 0);
            }
            try {
                if (gfx != null && palette != null) {
                    // Flag 0x10 queues a pulse box for the item whose joined id and state match
                    // selectedId, unless isLocked; drawEffects draws and clears the queue.
                    if ((palette.flags & 0x10) != 0 && instance != null && instance.selectedId == BitUtils.join(id, state)
                            && !isLocked()) {
                        pendingBoxes.add(new int[]{0, gfx.getOriginX() + x, gfx.getOriginY() + y, w, h});
                    }
                    int savedColor = gfx.getColor();
                    int highlight = Canvas.rgb(239, 154, 22);
                    // Flag 0x100 flashes the region while its stored value differs from the low 16
                    // bits of state. The alpha is 96 * sin(animTick % 45 * 4 degrees), so tick 22
                    // gives sin 88 degrees and alpha 95, and tick 0 gives 0.
                    if ((palette.flags & 0x100) != 0 && readValue(state) != (0xffff & state)) {
                        gfx.setColor(highlight);
                        int alpha = (int) (96.0 * Math.sin(Math.toRadians(animTick % 45 * 4)));
                        gfx.setBlendMode(1, alpha, 255 - alpha);
                        // palette.range, when present, gives the flash rectangle relative to the
                        // saved origin rather than the item box.
                        if (palette.range != null) {
                            gfx.fillRect(palette.range[0] + originX, palette.range[1] + originY, palette.range[2], palette.range[3]);
                        } else {
                            gfx.fillRect(x, y, w, h);
                        }
                        gfx.resetBlendMode();
                    }
                    if ((palette.flags & 0x80) != 0) {
                        gfx.setColor(highlight);
                        // The inset toggles between 0 and 1 every 12 ticks, so the outline shifts
                        // by one unit.
                        int inset = animTick / 12 % 2;
                        gfx.drawRect(x + inset, y + inset, w - inset * 2, h - inset * 2);
                    }
                    gfx.setColor(savedColor);
                }
                // layoutEnabled comes from Animator; when it is false, drawing still happens but
                // no region is registered.
                if (!layoutEnabled) {
                    return null;
                }
                // palette.margins, when present, replaces the table row for the id; both use the
                // same {left, right, top, bottom} order.
                int[] margins = layoutTable[id];
                if (palette != null && palette.margins != null) {
                    margins = palette.margins;
                }
                int left = x - margins[0];
                int right = x + w + margins[1];
                int top = y - margins[2];
                int bottom = y + h + margins[3];
                switch (id) {
                    case 8:
                        // Id 8 loses its right margin while another task is on top.
                        if (stageManager.top() != stageManager.getCurrentTask()) {
                            right = x + w;
                        }
                        break;
                    case 9:
                        // Id 9 loses its left margin when an id 8 region exists, presumably so the
                        // two do not overlap; findEffect searches the regions registered so far.
                        if (findEffect(8) != null) {
                            left = x;
                        }
                        break;
                    case 11:
                        if (wideLayout) {
                            right += 120;
                        }
                        break;
                    case 12:
                    case 14:
                    case 15:
                        // A pressed scroll bar gets flag 8 and keeps its drag band as is; a
                        // palette is created if none was given. Otherwise the band gains 20 below
                        // and 20 above, or 5 above for id 14.
                        if (isPressed(id, state)) {
                            if (palette == null) {
                                palette = new Palette();
                            }
                            palette.flags |= 8;
                            break;
                        }
                        if (id == 14) {
                            top -= 5;
                        } else {
                            top -= 20;
                        }
                        bottom += 20;
                        break;
                    case 13:
                    case 25: {
                        // keep clear of neighbouring buttons
                        int itemCount = getItemCount();
                        // Ids 13 and 25 use the low 16 bits of state as a side: side 0 moves its
                        // top below any overlapping type 2 or 3 region, and side 1 moves its
                        // bottom up to that region's top.
                        for (int n = 0; n < itemCount; n++) {
                            LayoutItem other = getItem(n);
                            if (other.type == 2 || other.type == 3) {
                                int side = state & 0xffff;
                                if (side == 0 && rectsOverlap(left, top, right - left, bottom - top, other.x, other.y, other.width, other.height)) {
                                    top = other.y + other.height;
                                }
                                if (side == 1 && rectsOverlap(left, top, right - left, bottom - top, other.x, other.y, other.width, other.height)) {
                                    bottom = other.y;
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        // A pressed slider claims the whole view so the drag continues anywhere;
                        // palette must be non-null here.
                        if (isPressed(id, state)) {
                            palette.flags |= 8;
                            right = getCenterX();
                            bottom = getCenterY();
                            top = 0;
                            left = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (gfx != null) {
                    // Adds the canvas pixel offset in logical units, corrected for zoom: offset
                    // 50, scale 200 and zoom 100 give 50 * 100 / 200 = 25, times 2, so 50.
                    int[] offset = gfx.getOffset();
                    double ratio = (double) getScale() / gfx.getZoom();
                    int dx = (int) (offset[0] * 100 / getScale() * ratio);
                    int dy = (int) (ratio * (offset[1] * 100 / getScale()));
                    left += dx;
                    right += dx;
                    top += dy;
                    bottom += dy;
                }
                // Ids whose table row ends in 1 are clamped to the view in logical units, unless a
                // drag set flag 0x20. A view 800 wide at zoom 200 limits right to 400.
                if (layoutTable[id][5] == 1 && (palette == null || (palette.flags & 0x20) == 0)) {
                    int zoom;
                    if (gfx != null) {
                        zoom = gfx.getZoom();
                    } else {
                        zoom = getScale();
                    }
                    int maxX = getViewWidth() * 100 / zoom;
                    int maxY = getViewHeight() * 100 / zoom;
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (right > maxX) {
                        right = maxX;
                    }
                    if (bottom > maxY) {
                        bottom = maxY;
                    }
                }
                int width = right - left;
                int height = bottom - top;
                // When the canvas zoom differs from the screen scale, the box is rescaled about
                // the saved origin by zoom / scale, so zoom 150 at scale 100 grows it by 1.5.
                if (gfx != null && gfx.getZoom() != getScale()) {
                    double ratio = (double) gfx.getZoom() / getScale();
                    left = (int) ((left - originX) * ratio) + originX;
                    top = (int) ((top - originY) * ratio) + originY;
                    width = (int) (width * ratio);
                    height = (int) (ratio * height);
                }
                // createItem comes from Animator; setPosition keeps the origin-adjusted draw point
                // apart from the widened hit box.
                item = createItem(id, left, top, width, height, state, palette);
                item.setPosition(x, y);
                int mask = 0;
                // The group mask is the id's own bit when its table row allows splitting, plus any
                // palette.groupMask. Shift counts wrap modulo 32, so ids 32 to 34 use the bits of
                // ids 0 to 2.
                if (layoutTable[id][4] == 1) {
                    mask = 1 << id;
                }
                int combined = palette != null ? mask | palette.groupMask : mask;
                // split overlapping touch areas between neighbours
                int itemCount = getItemCount();
                // Two regions are split when either mask names the other's type, they share
                // getGroup, and they overlap. The split runs along the axis with the smaller
                // overlap. Equal x and width force a vertical split, and equal y and height force
                // a horizontal one.
                for (int n = 0; n < itemCount; n++) {
                    LayoutItem other = getItem(n);
                    if (other != item) {
                        int otherMask = 0;
                        if (layoutTable[other.type][4] == 1) {
                            otherMask = 1 << other.type;
                        }
                        if (other.palette != null) {
                            otherMask |= other.palette.groupMask;
                        }
                        if (((otherMask & 1 << item.type) != 0 || (1 << other.type & combined) != 0) && item.getGroup() == other.getGroup()
                                && rectsOverlap(item.x, item.y, item.width, item.height, other.x, other.y, other.width, other.height)) {
                            // Overlap is measured from whichever box starts first: item at x 0
                            // width 100 and other at x 80 give 100 - 80 = 20.
                            int overlapX = item.width - (other.x - item.x);
                            if (other.x < item.x) {
                                overlapX = other.width - (item.x - other.x);
                            }
                            int overlapY = item.height - (other.y - item.y);
                            if (other.y < item.y) {
                                overlapY = other.height - (item.y - other.y);
                            }
                            boolean horizontal = overlapX < overlapY;
                            if (item.x == other.x && item.width == other.width) {
                                horizontal = false;
                            }
                            if (item.y == other.y && item.height == other.height) {
                                horizontal = true;
                            }
                            if (horizontal) {
                                LayoutItem first;
                                if (other.x < item.x) {
                                    first = other;
                                    other = item;
                                } else {
                                    first = item;
                                }
                                // The left box loses the floor half and the right box starts later
                                // by the ceiling half: an overlap of 21 shrinks the left by 10 and
                                // moves the right by 11.
                                first.width -= overlapX / 2;
                                int rest = overlapX - overlapX / 2;
                                other.x += rest;
                                other.width -= rest;
                            } else {
                                LayoutItem second;
                                if (other.y < item.y) {
                                    second = item;
                                } else {
                                    second = other;
                                    other = item;
                                }
                                // After the swap above, other is the upper box and loses the floor
                                // half of the overlap, while second, the lower box, starts lower
                                // by the ceiling half.
                                other.height -= overlapY / 2;
                                int rest = overlapY - overlapY / 2;
                                second.y += rest;
                                second.height -= rest;
                            }
                        }
                    }
                }
            } finally {
                if (gfx != null) {
                    gfx.setOrigin(originX, originY);
                }
            }
        }
        return item;
    }

    private int readValue(int dataVal) {
        // Reads the current task's value under the upper 16 bits of dataVal, defaulting to 0, so
        // keys and packed values share one int.
        return stageManager.getCurrentTask().getValue(dataVal & -65536, 0);
    }

    public static MainScreen getInstance() {
        // Not synchronized, so the first call must come from a single thread.
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    public static LayoutItem createIdleEffect() {
        // Same whole-view id 2 region as spawnDefaultEffect, built without a palette.
        return instance.placeEffect(null, 2, 0, 0, instance.getCenterX(), instance.getCenterY(), 0, null);
    }

    public static void reset() {
        // Safe to call before the singleton exists; it then does nothing.
        if (instance != null) {
            instance.selectedId = -1L;
            instance.scrollTick = 0;
        }
    }

    /**
     * frameKind -1 spawns a piece with no image. Otherwise the piece gets {image, float[]{drawn
     * width, drawn height, source x, source y, source width, source height}}, using the same 0.75
     * and image-scale factors as drawFrame, and starts at the entry's offset from (x, y).
     */
    public final PieceEvent createSprite(int slot, int x, int y, int frameKind, LayoutItem item) {
        if (frameKind == -1) {
            return effectFactory.spawn(this, slot, x, y, item, null);
        }
        int[] frame = frameTable[frameKind];
        float scale = ((float) frames[frame[0]].getWidth()) / ((float) imageSizes[frame[0]]);
        Object[] imageInfo = new Object[2];
        imageInfo[0] = frames[frame[0]];
        imageInfo[1] = new float[]{(float) (frame[5] * 0.75f), (float) (frame[6] * 0.75f), (float) (frame[3] * scale), (float) (frame[4] * scale), (float) (frame[5] * scale), (float) (frame[6] * scale)};
        return effectFactory.spawn(this, slot, x + (frame[1] * 0.75f), y + (frame[2] * 0.75f), item, imageInfo);
    }

    @Override
    protected final void handleEvent(InputEvent event) {
        // Cleared when a packed value has a non-zero element 0, which turns a key press into a
        // task write.
        boolean direct = true;
        LayoutItem layoutItem = event.item;
        // A GameScreen task sees the event first and stops it by returning false; any other task
        // type skips that check. The local named volume holds the event action in every case
        // below.
        if (!(stageManager.getCurrentTask() instanceof GameScreen) || ((GameScreen) stageManager.getCurrentTask()).handleEvent(event)) {
            int volume;
            int value;
            switch (layoutItem.type) {
                case 0:
                    // Type 0: action 1 plays the plain click mask 1 << 20, and action 2 stores the
                    // item value under key 0x30000.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 1:
                            soundPlayer.pressKey(1048576);
                            return;
                        case 2:
                            applyEffectMask(196608, value, event.item);
                            return;
                        default:
                            return;
                    }
                case 1:
                case 18: {
                    // Types 1 and 18: action 5 presses key 1 << value and launches an arrow sprite
                    // from the anchor at speed 10. The frame is chosen by the anchor frame, and
                    // value 16 reverses the direction.
                    volume = event.action;
                    value = layoutItem.value;
                    LayoutItem source = event.item;
                    switch (volume) {
                        case 5:
                            soundPlayer.pressKey(1 << value);
                            PieceEvent piece = createSprite(0, source.anchorX, source.anchorY, source.anchorFrame == 3 ? 2 : 3, source);
                            piece.velocity = 10.0f;
                            if (value == 16) {
                                piece.velocity *= -1.0f;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 2:
                    // Type 2: actions 1 and 2 both write the packed value, and only action 1 also
                    // clicks.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 1:
                        case 2:
                            applyEffectMask(value, event.item);
                            if (volume == 1) {
                                soundPlayer.pressKey(1048576);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 3:
                case 31:
                    // Types 3 and 31 follow the same write-then-click rule as type 2.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 1:
                        case 2:
                            applyEffectMask(value, event.item);
                            if (volume == 1) {
                                soundPlayer.pressKey(1048576);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    handleStateEffect(event.action, layoutItem.value, event);
                    return;
                case 5:
                case 23:
                    // Types 5 and 23 are hold buttons: action 0 holds key 1 << value or writes the
                    // packed value, and actions 6 and 10 release the key. A write is never
                    // released.
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 0:
                            if (direct) {
                                soundPlayer.keyDown(1 << value);
                                return;
                            } else {
                                applyEffectMask(value, event.item);
                                return;
                            }
                        case 6:
                        case 10:
                            if (direct) {
                                soundPlayer.keyUp(1 << value);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 6:
                    // Type 6 reacts to action 0 like a hold button but never releases the key
                    // here.
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 0:
                            if (direct) {
                                soundPlayer.keyDown(1 << value);
                                return;
                            } else {
                                applyEffectMask(value, event.item);
                                return;
                            }
                        default:
                            return;
                    }
                case 7:
                    // Type 7 presses on action 1 instead of action 0, with the same key-or-write
                    // choice.
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 1:
                            if (direct) {
                                soundPlayer.keyDown(1 << value);
                                return;
                            } else {
                                applyEffectMask(value, event.item);
                                return;
                            }
                        default:
                            return;
                    }
                case 8:
                    // Type 8 without an id 9 region acts as a plain button. With one, it toggles:
                    // it writes and presses 1 << 16 when the stored value differs from the low
                    // half, and repeats that on action 2 only when both are 0.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 1:
                        case 2:
                            if (findEffect(9) == null) {
                                applyEffectMask(value, event.item);
                                if (volume == 1) {
                                    soundPlayer.pressKey(1048576);
                                    return;
                                }
                                return;
                            } else if (readValue(value) != (value & 65535)) {
                                soundPlayer.pressKey(65536);
                                applyEffectMask(value, event.item);
                                return;
                            } else {
                                if (readValue(value) == 0 && readValue(value) == (value & 65535) && volume == 2) {
                                    soundPlayer.pressKey(65536);
                                    applyEffectMask(value, event.item);
                                }
                                return;
                            }
                        default:
                            return;
                    }
                case 9:
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 1:
                        case 2:
                            applyEffectMask(value, event.item);
                            if (volume == 1) {
                                soundPlayer.pressKey(1048576);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 10: {
                    // Type 10 always writes. On action 1, the first tap on a flag-16 item only
                    // selects it through its key, and a tap on the already selected item clicks.
                    volume = event.action;
                    value = layoutItem.value;
                    LayoutItem source = event.item;
                    switch (volume) {
                        case 1:
                        case 2:
                            applyEffectMask(value, event.item);
                            if (volume == 1) {
                                if (source.hasFlag(16) && this.selectedId != source.getKey()) {
                                    this.selectedId = event.item.getKey();
                                    return;
                                } else {
                                    soundPlayer.pressKey(1048576);
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 11:
                case 24:
                case 27: {
                    // Types 11, 24 and 27 share type 10's select-then-click rule.
                    volume = event.action;
                    value = layoutItem.value;
                    LayoutItem source = event.item;
                    switch (volume) {
                        case 1:
                        case 2:
                            applyEffectMask(value, event.item);
                            if (volume == 1) {
                                if (source.hasFlag(16) && this.selectedId != source.getKey()) {
                                    this.selectedId = event.item.getKey();
                                    return;
                                } else {
                                    soundPlayer.pressKey(1048576);
                                    return;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 12:
                case 14:
                case 15: {
                    // Scroll bars: action 8 moves by event.offset relative to the stored position,
                    // and action 9 jumps to it. The result is clamped to [0, total - visible], and
                    // when visible exceeds total the lower clamp wins and gives 0. Total 50,
                    // visible 10, position 35 and offset +10 give 45, clamped to 40.
                    volume = event.action;
                    value = layoutItem.value;
                    LayoutItem source = event.item;
                    int[] range = event.item.palette.range;
                    int maxNum = range[0];
                    int count = range[1];
                    // An optional third range entry names a linked key that follows the scroll.
                    // Type 14 moves it by twice the change and other types by the change capped at
                    // total - 1; a negative result becomes 0.
                    int extId = 2 < range.length ? range[2] : -1;
                    int min = Integer.MAX_VALUE;
                    switch (volume) {
                        case 8:
                            min = readValue(value) + event.offset;
                            break;
                        case 9:
                            min = event.offset;
                            break;
                        default:
                            break;
                    }
                    if (min != Integer.MAX_VALUE) {
                        if (min > maxNum - count) {
                            min = maxNum - count;
                        }
                        if (min < 0) {
                            min = 0;
                        }
                        if (readValue(value) != min) {
                            int diff = min - readValue(value);
                            applyEffectMask(value, min, event.item);
                            if (extId != -1) {
                                int current = readValue(extId);
                                int d = 0;
                                if (source.type == 14) {
                                    int next = current + diff * 2;
                                    if (next >= 0) {
                                        d = next;
                                    }
                                } else {
                                    int next = current + diff;
                                    if (next >= 0) {
                                        d = next;
                                    }
                                    if (d >= maxNum) {
                                        d = maxNum - 1;
                                    }
                                }
                                applyEffectMask(extId, d, event.item);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 13: {
                    // Type 13 steps a cursor stored under range[2] on repeated action 13. Under a
                    // kind-4 task it steps only on every third frame. side 0 moves up and side 1
                    // moves down within [0, limit - 1].
                    volume = event.action;
                    value = layoutItem.value;
                    Palette sPalette = event.item.palette;
                    int cLimit = sPalette.range[0];
                    int cBase = sPalette.range[1];
                    int cInc = 2 < sPalette.range.length ? sPalette.range[2] : -1;
                    if (cInc != -1) {
                        int side = value & 65535;
                        switch (volume) {
                            case 13:
                                Task runTask = FrameTimer.getInstance().getCurrentTask();
                                if (runTask.getKind() == 4 && ((GameScreen2) runTask).getFrameCount() % 3 != 0) {
                                    return;
                                }
                                if (side == 0 && readValue(cInc) > 0) {
                                    applyEffectMask(cInc, readValue(cInc) - 1, event.item);
                                }
                                if (side == 1 && readValue(cInc) < cLimit - 1) {
                                    applyEffectMask(cInc, readValue(cInc) + 1, event.item);
                                }
                                // The window start, stored under value, is then moved so the
                                // cursor stays inside [start, start + base - 1]. Limit 20, base 5,
                                // start 3 and cursor 8 give start = 8 - 4 = 4. The loop then pulls
                                // start down while the window would run past limit.
                                if (readValue(cInc) >= readValue(value) + cBase) {
                                    applyEffectMask(value, readValue(cInc) - (cBase - 1), event.item);
                                }
                                if (readValue(cInc) < readValue(value)) {
                                    applyEffectMask(value, readValue(cInc), event.item);
                                }
                                while (readValue(value) > 0 && cLimit < readValue(value) + cBase) {
                                    applyEffectMask(value, readValue(value) - 1, event.item);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                case 16:
                    // Type 16 is the whole-view dismiss region from drawEffects. On actions 0, 1
                    // and 7 the selection is cleared when no scroll bar and no selected item
                    // answers the same action; findActive and findByKey come from Animator.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 0:
                            scrollTick = 0;
                            if (findActive(12, 0) == null && findActive(14, 0) == null && findActive(15, 0) == null
                                    && (this.selectedId == -1L || findByKey(this.selectedId, 0) == null)) {
                                reset();
                            }
                            return;
                        case 1:
                            if (this.selectedId != -1L && findActive(12, 1) == null && findActive(14, 1) == null && findActive(15, 1) == null
                                    && findByKey(this.selectedId, 1) == null) {
                                reset();
                            }
                            return;
                        case 7:
                            if (this.selectedId != -1L && findByKey(this.selectedId, 7) == null) {
                                reset();
                            }
                            return;
                        default:
                            return;
                    }
                case 17:
                    volume = event.action;
                    value = layoutItem.value;
                    // The map area's touch point, read by the map while it draws its drag hints.
                    ScreenInfo.touchX = event.x;
                    // Stores raw event coordinates with no scale conversion.
                    ScreenInfo.touchY = event.y;
                    return;
                case 19:
                    volume = event.action;
                    // Type 19: action 9 stores the slider position carried by the event.
                    value = layoutItem.value;
                    switch (volume) {
                        case 9:
                            applyEffectMask(value, event.position, event.item);
                            return;
                        default:
                            return;
                    }
                case 20:
                    handleStateEffect(event.action, layoutItem.value, event);
                    return;
                case 21:
                    handleStateEffect(event.action, layoutItem.value, event);
                    return;
                case 22:
                    volume = event.action;
                    // Type 22 writes its packed value on each action 13.
                    value = layoutItem.value;
                    switch (volume) {
                        case 13:
                            applyEffectMask(value, event.item);
                            return;
                        default:
                            return;
                    }
                case 25: {
                    // Type 25 steps the cursor under range[2] like type 13, without the frame
                    // throttle or window size. It caps the value at limit - 1 when the cursor
                    // reaches limit, and keeps the value no larger than the cursor.
                    volume = event.action;
                    value = layoutItem.value;
                    Palette sPalette2 = event.item.palette;
                    int cLimit = sPalette2.range[0];
                    int[] range = sPalette2.range;
                    int cInc = 2 < sPalette2.range.length ? sPalette2.range[2] : -1;
                    if (cInc != -1) {
                        int side = value & 65535;
                        switch (volume) {
                            case 13:
                                if (side == 0 && readValue(cInc) > 0) {
                                    applyEffectMask(cInc, readValue(cInc) - 1, event.item);
                                }
                                if (side == 1 && readValue(cInc) < cLimit - 1) {
                                    applyEffectMask(cInc, readValue(cInc) + 1, event.item);
                                }
                                if (readValue(cInc) >= cLimit) {
                                    applyEffectMask(value, cLimit - 1, event.item);
                                }
                                if (readValue(cInc) < readValue(value)) {
                                    applyEffectMask(value, readValue(cInc), event.item);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                case 26: {
                    volume = event.action;
                    // Type 26 writes its value and launches an arrow sprite; anchor frame 0
                    // selects frame 2, and value 16 reverses the direction.
                    value = layoutItem.value;
                    LayoutItem source = event.item;
                    switch (volume) {
                        case 5:
                            applyEffectMask(value, event.item);
                            PieceEvent piece = createSprite(0, source.anchorX, source.anchorY, source.anchorFrame == 0 ? 2 : 3, source);
                            piece.velocity = 10.0f;
                            if (value == 16) {
                                piece.velocity *= -1.0f;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                case 28:
                    // Types 28, 29 and 30 press a key or write, then spawn an imageless piece in
                    // slot 4 whose data pair differs per type.
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 5: {
                            if (direct) {
                                soundPlayer.pressKey(1 << value);
                            } else {
                                applyEffectMask(value, event.item);
                            }
                            LayoutItem source = event.item;
                            PieceEvent piece = createSprite(4, source.anchorX, source.anchorY, -1, source);
                            piece.data = new int[]{162, 5};
                            return;
                        }
                        default:
                            return;
                    }
                case 29:
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 5: {
                            if (direct) {
                                soundPlayer.pressKey(1 << value);
                            } else {
                                applyEffectMask(value, event.item);
                            }
                            LayoutItem source = event.item;
                            PieceEvent piece = createSprite(4, source.anchorX, source.anchorY, -1, source);
                            piece.data = new int[]{163, 1};
                            return;
                        }
                        default:
                            return;
                    }
                case 30:
                    volume = event.action;
                    value = layoutItem.value;
                    if (value == 0) {
                        value = SOUND_NORMAL_CLICK;
                    }
                    if (BitUtils.splitInt(value)[0] != 0) {
                        direct = false;
                    }
                    switch (volume) {
                        case 5: {
                            if (direct) {
                                soundPlayer.pressKey(1 << value);
                            } else {
                                applyEffectMask(value, event.item);
                            }
                            LayoutItem source = event.item;
                            PieceEvent piece = createSprite(4, source.anchorX, source.anchorY, -1, source);
                            piece.data = new int[]{164, 1};
                            return;
                        }
                        default:
                            return;
                    }
                case 32:
                    // Type 32 only writes its packed value on action 5.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 5:
                            applyEffectMask(value, event.item);
                            return;
                        default:
                            return;
                    }
                case 33:
                    volume = event.action;
                    // Type 33 writes and launches an arrow like type 26, but reverses on any even
                    // value.
                    value = layoutItem.value;
                    switch (volume) {
                        case 5: {
                            applyEffectMask(value, event.item);
                            LayoutItem source = event.item;
                            PieceEvent piece = createSprite(0, source.anchorX, source.anchorY, source.anchorFrame == 0 ? 2 : 3, source);
                            piece.velocity = 10.0f;
                            if (value % 2 == 0) {
                                piece.velocity *= -1.0f;
                                return;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                case 34:
                    // Type 34 pushes a dialog built from the friend search result onto the task
                    // stack and asks for a redraw.
                    volume = event.action;
                    value = layoutItem.value;
                    switch (volume) {
                        case 5:
                            Renderer msgDialog = FriendManager.buildDialog(FriendManager.getInstance().getSearchResult());
                            FrameTimer.getInstance().push(msgDialog);
                            FrameTimer.getInstance().requestRedraw();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public final void render(Canvas gfx) {
        super.render(gfx);
    }

    @Override
    public final void drawEffects(Canvas gfx) {
        // Scans the regions registered this frame. focus is the type 11 or 24 region with the
        // lowest order and tileList the one with the highest; order is element 1 of
        // BitUtils.splitInt of its value, and ties keep the first found. controller is the last
        // type 12 or 15 region. Both focus and tileList are set together, so tileList is non-null
        // whenever focus is.
        LayoutItem focus = null;
        LayoutItem tileList = null;
        LayoutItem controller = null;
        LayoutItem dialog = null;
        int count = getItemCount();
        int i2 = 0;
        while (i2 < count) {
            LayoutItem item = getItem(i2);
            if (item.type != 12 && item.type != 15) {
                if (item.type == 11) {
                    short order = BitUtils.splitInt(item.value)[1];
                    focus = focus != null && BitUtils.splitInt(focus.value)[1] <= order ? focus : item;
                    tileList = tileList != null && BitUtils.splitInt(tileList.value)[1] >= order ? tileList : item;
                } else if (item.type == 24) {
                    short order = BitUtils.splitInt(item.value)[1];
                    if (focus == null || BitUtils.splitInt(focus.value)[1] > order) {
                        focus = item;
                    }
                    if (tileList == null || BitUtils.splitInt(tileList.value)[1] < order) {
                        tileList = item;
                    }
                }
            } else {
                controller = item;
            }
            // remember the last item flagged 16
            if (!item.hasFlag(16)) {
                item = dialog;
            }
            i2++;
            dialog = item;
        }
        // Extends the top row 10 upward and the bottom row 10 downward, so the edge strips created
        // below meet them.
        if (focus != null) {
            focus.y -= 10;
            focus.height += 10;
        }
        if (tileList != null) {
            tileList.height += 10;
        }
        // Adds id 13 strips above the top row and 240 below the bottom row, each carrying a copy
        // of the scroll range. The low bit ORed into the controller value selects the side that
        // handleEvent and placeEffect read from the low 16 bits.
        if (focus != null && controller != null) {
            int[] range = new int[controller.palette.range.length];
            System.arraycopy(controller.palette.range, 0, range, 0, range.length);
            Palette bezelSkin = Palette.fromArray(range);
            if (isAvailable(11, focus.value) || isAvailable(13, controller.value | 0)) {
                createItem(13, focus.x, 0, focus.width, focus.y, controller.value | 0, bezelSkin);
            }
            if (isAvailable(11, tileList.value) || isAvailable(13, controller.value | 1)) {
                int left = tileList.x;
                int top = tileList.y;
                createItem(13, left, tileList.height + top, tileList.width, 240, controller.value | 1, bezelSkin);
            }
        }
        // For type 24 and 25 rows, adds id 25 strips to the left of the top row and 240 to the
        // right of the bottom row, keyed by the cursor key in range[2] with the side in the low
        // bit.
        if (focus != null && (focus.type == 24 || focus.type == 25)) {
            int[] range = new int[focus.palette.range.length];
            System.arraycopy(focus.palette.range, 0, range, 0, range.length);
            if (isAvailable(24, focus.value) || isAvailable(25, focus.palette.range[2] | 0)) {
                BitUtils.splitInt(focus.value);
                createItem(25, 0, focus.y, focus.x, focus.height, focus.palette.range[2] | 0, Palette.create().withRange(range));
            }
            if (isAvailable(24, tileList.value) || isAvailable(25, tileList.palette.range[2] | 1)) {
                int order = BitUtils.splitInt(tileList.value)[1];
                if ((order > 0 ? order + 1 : order) >= tileList.palette.range[0]) {
                    int[] lastRange = tileList.palette.range;
                }
                int left = tileList.x;
                createItem(25, tileList.width + left, tileList.y, 240, tileList.height, tileList.palette.range[2] | 1, Palette.create().withRange(range));
            }
        }
        // When any flag-16 item is selected, a whole-view type 16 region is added so taps
        // elsewhere can clear the selection.
        if (dialog != null) {
            createItem(16, 0, 0, getCenterX(), getCenterY(), 0, Palette.ofType(1));
        }
        int cx = gfx.getOriginX();
        int cy = gfx.getOriginY();
        int cz = gfx.getZoom();
        // Draws the pulse boxes in view coordinates: the origin is the view offset converted to
        // logical units, and the previous origin and zoom are restored afterwards.
        gfx.setOrigin(getViewX() * 100 / application.getScalePercent(), getViewY() * 100 / application.getScalePercent());
        gfx.setZoom(getScale() + 1);
        // pulsing frame around the selected items
        for (int n = 0; n < this.pendingBoxes.size(); n++) {
            // Boxes larger than 30 in both sides are inset by 4 and 3 on each side and pulse more
            // slowly (3 ticks per phase instead of 2). Over six phases the alpha falls from 255 to
            // 96 in steps of 32.
            int[] cinfo = (int[]) this.pendingBoxes.elementAt(n);
            if (cinfo[0] == 0) {
                int cx1 = cinfo[1];
                int cy1 = cinfo[2];
                int cw1 = cinfo[3];
                int ch1 = cinfo[4];
                int speed;
                if (cinfo[3] > 30 && cinfo[4] > 30) {
                    cx1 += 4;
                    cy1 += 3;
                    cw1 -= 8;
                    ch1 -= 6;
                    speed = 3;
                } else {
                    speed = 2;
                }
                int phase = this.scrollTick / speed % 6;
                int ocolor;
                if (phase == 0) {
                    ocolor = 255;
                } else if (phase == 1) {
                    ocolor = 224;
                } else if (phase == 2) {
                    ocolor = 192;
                } else if (phase == 3) {
                    ocolor = 160;
                } else if (phase == 4) {
                    ocolor = 128;
                } else {
                    ocolor = 96;
                }
                // Each box is drawn as a 5-wide left cap (frame 8), a stretched middle (frame 9)
                // and a right cap (frame 10). From phase 1 a second copy is grown by phase units
                // on every side, so phase 3 is 6 units wider and taller.
                int bx = cx1 + 2;
                int by = cy1 - 3;
                int bw = cw1 - 4;
                int bh = ch1 + 6;
                gfx.setBlendMode(1, ocolor, 255 - ocolor);
                drawFrame(gfx, bx - 5, by, 5.0F, bh, 8);
                drawFrame(gfx, (float) bx, (float) by, (float) bw, (float) bh, 9);
                drawFrame(gfx, bx + bw, by, 5.0F, bh, 10);
                if (phase > 0) {
                    drawFrame(gfx, bx - 5 - phase, by - phase, 5.0F, phase * 2 + bh, 8);
                    drawFrame(gfx, (float) (bx - phase), (float) (by - phase), (float) (phase * 2 + bw), (float) (phase * 2 + bh), 9);
                    drawFrame(gfx, bx + bw + phase, by - phase, 5.0F, phase * 2 + bh, 10);
                }
                gfx.setBlendMode(0, 255, 0);
                // The tick advances once per drawn box, so the pulse stops while nothing is
                // queued.
                this.scrollTick = (this.scrollTick + 1) % Integer.MAX_VALUE;
            }
        }
        // The queue is emptied every frame, so placeEffect must requeue the selected box each
        // frame to keep it visible.
        this.pendingBoxes.removeAllElements();
        this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
        gfx.setZoom(cz);
        gfx.setOrigin(cx, cy);
        super.drawEffects(gfx);
    }

    @Override
    protected final void canResume() {
        super.canResume();
    }

    @Override
    public final void saveScreenshot(Canvas gfx) {
        // A save request is handled on the next frame that already has a buffer. When external
        // storage is not mounted, a long notice is posted and the request is dropped.
        if (this.saveRequested && this.screenBuffer != null) {
            String storageState = Environment.getExternalStorageState();
            if (!storageState.equals("mounted")) {
                this.statusMessage = "没有检测到SD卡";
                this.application.getHandler().post(new LongToastNotice(this));
                this.saveRequested = false;
            } else {
                // The base path falls back from EXTERNAL_STORAGE2 to EXTERNAL_STORAGE to the
                // platform external storage directory, and the gamestudio folder under it is
                // created if missing.
                String basePath = System.getenv("EXTERNAL_STORAGE2");
                if (basePath == null) {
                    basePath = System.getenv("EXTERNAL_STORAGE");
                }
                if (basePath == null) {
                    basePath = Environment.getExternalStorageDirectory().getPath();
                }
                File folder = new File(basePath + "/gamestudio/");
                folder.mkdirs();
                Date now = new Date();
                String fname = this.fileName;
                if (fname == null) {
                    // The default name is year, month, day, a dash, then hour, minute and second,
                    // zero-padded, with a .png extension; Date's year is offset from 1900 and its
                    // month from 0, hence the corrections.
                    fname = String.format("%4d%02d%02d-%02d%02d%02d.png", new Object[]{Integer.valueOf(now.getYear() + 1900), Integer.valueOf(now.getMonth() + 1), Integer.valueOf(now.getDate()), Integer.valueOf(now.getHours()), Integer.valueOf(now.getMinutes()), Integer.valueOf(now.getSeconds())});
                }
                String fpath = folder.getAbsolutePath() + "/" + fname;
                Bitmap bout = null;
                FileOutputStream fout = null;
                try {
                    Bitmap source = (Bitmap) this.screenBuffer.getBitmap();
                    // saveScale 0 composes a full-surface image: black fill, the buffer stretched
                    // into the view rectangle, then the status overlay. Any other value scales the
                    // raw buffer by that percent, so 320 by 240 at 50 becomes 160 by 120.
                    if (this.saveScale == 0) {
                        Image backup = Image.create(this.soundPlayer.getWidth(), this.soundPlayer.getHeight(), false, Bitmap.Config.ARGB_8888);
                        Canvas cg = backup.getCanvas();
                        cg.setColor(0, 0, 0);
                        cg.fillRect(0.0f, 0.0f, backup.getWidth(), backup.getHeight());
                        cg.drawImage(this.screenBuffer, getViewX(), getViewY(), getViewWidth(), getViewHeight(), 0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
                        StatusOverlay.getInstance().draw(cg);
                        bout = (Bitmap) backup.getBitmap();
                    } else {
                        bout = Bitmap.createScaledBitmap(source, (source.getWidth() * this.saveScale) / 100, (source.getHeight() * this.saveScale) / 100, true);
                    }
                    fout = new FileOutputStream(fpath);
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    String lowerName = fname.toLowerCase();
                    // A name ending in .jpg or .jpeg, ignoring case, selects JPEG and anything
                    // else PNG, both at quality 100. A false compress result is raised as an
                    // exception so it reaches the failure notice.
                    boolean compress = bout.compress(lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG : format, 100, fout);
                    if (!compress) {
                        throw new Exception("compress result=" + compress);
                    }
                    fout.flush();
                    this.statusMessage = folder.getAbsolutePath() + "/\n" + fname;
                    this.application.getHandler().post(new ShortToastNotice(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.statusMessage = "捕获失败\n" + e;
                    this.application.getHandler().post(new LongToastMessage(this));
                } finally {
                    // Closing the stream, recycling the output bitmap and clearing the request run
                    // whether the save succeeded or not.
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (Exception e) {
                        }
                    }
                    if (bout != null) {
                        bout.recycle();
                    }
                    this.saveRequested = false;
                }
            }
        }
        // The buffer holds the view in logical units: a 960 by 540 view at scale 150 gives 640 by
        // 360. A size change recreates it, forces a redraw and, when task 0 is kind 2, rebuilds
        // the map preview.
        int zoom = this.application.getScalePercent();
        int scaleW = (getViewWidth() * 100) / zoom;
        int scaleH = (getViewHeight() * 100) / zoom;
        if (this.screenBuffer == null || this.screenBuffer.getWidth() != scaleW || this.screenBuffer.getHeight() != scaleH) {
            if (this.screenBuffer != null) {
                this.canvas.release();
                this.screenBuffer.dispose();
            }
            this.screenBuffer = Image.create(scaleW, scaleH);
            this.canvas = this.screenBuffer.getCanvas();
            Task stage = this.stageManager.getTask(0);
            this.stageManager.requestRedraw();
            if (stage.getKind() == 2) {
                ((MapScreen) stage).buildPreview();
            }
        }
        // beginDraw may hand back a different canvas, so the result is stored for the endDraw call
        // and the next frame.
        this.canvas = this.soundPlayer.beginDraw(this.canvas);
        this.canvas.setViewport(this.viewport);
        this.stageManager.render(this.canvas);
        this.soundPlayer.endDraw(this.canvas);
        // The logical-size buffer is stretched back over the view rectangle.
        gfx.drawImage(this.screenBuffer, getViewX(), getViewY(), getViewWidth(), getViewHeight(), 0, 0, this.screenBuffer.getWidth(), this.screenBuffer.getHeight());
        // With the overlay toggled, red guide lines mark scrollStepY horizontally and scrollStepX
        // vertically, converted from logical units to pixels by the scale.
        if (StatusOverlay.getInstance().toggled) {
            gfx.setColor(255, 0, 0);
            gfx.drawLine(getViewX(), getViewY() + this.scrollStepY * getScale() / 100.0F, getViewX() + getViewWidth(), getViewY() + this.scrollStepY * getScale() / 100.0F);
            gfx.drawLine(getViewX() + this.scrollStepX * getScale() / 100.0F, getViewY(), getViewX() + this.scrollStepX * getScale() / 100.0F, getViewY() + getViewHeight());
        }
    }

    @Override
    public final boolean isAnimating() {
        return true;
    }

    @Override
    public final void onHide() {
        reset();
    }

    @Override
    public final void onShow() {
        reset();
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
    }

    /**
     * Despite the name, returns the full view width in logical units: 800 pixels at scale 200 give
     * 400. The spawn helpers use it as a region width.
     */
    public final int getCenterX() {
        return (getViewWidth() * 100) / getScale();
    }

    /**
     * Full view height in logical units, computed the same way as getCenterX.
     */
    public final int getCenterY() {
        return (getViewHeight() * 100) / getScale();
    }

    /**
     * Non-zero only in the status overlay's layout mode 2: height * 82 / scale, so a height of
     * 200 at scale 100 gives 164.
     */
    public final int getBarWidth() {
        StatusOverlay building = StatusOverlay.getInstance();
        return building.getLayoutMode() == 2 ? (building.getHeight() * 82) / getScale() : 0;
    }
}
