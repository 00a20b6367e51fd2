package ralrarex.android.layout;

import java.util.ArrayList;

import ralrarex.android.input.InputEvent;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;

/**
 * A screen layer: a rectangle of the view in device pixels with a scale percent. While it draws
 * it collects touch items (LayoutItem) in logical units relative to its rectangle; the items are
 * dropped when the next frame starts. A touch on the view is turned into logical coordinates
 * (px - getX()) * 100 / getScale() and handed to handleEvent once per item under it, with the
 * action codes of InputEvent: 0 on press, 8 while dragging (plus 9 for items whose palette has
 * bounds), 12 for a two-finger pinch, 13 every frame while held, then 1 on release, 5 when the
 * touch was a tap, and 6 at the end (10 when cancelled).
 *
 * All touch handling runs on the game thread (FrameListener queues the view's events).
 */
public class Animator {
    /** Logical units a touch may move and still count as a tap. */
    public static final int TAP_SLOP = 8;
    /** Milliseconds a touch is held before action 13 starts. */
    public static final int HOLD_DELAY = 250;

    protected boolean layoutEnabled = true;
    protected int scrollStepX;
    protected int scrollStepY;

    private int x;
    private int y;
    private int width = 240;
    private int height = 240;
    private int scale = 100;

    private ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();

    // The touch in progress.
    private LayoutItem[] captured;
    private boolean dragged;
    private long downTime;
    private int downX, downY, lastX, lastY, curX, curY;
    private int[] sentRows;
    private int pinchRemainder;
    private int dispatchAction = -1;
    private InputEvent lastEvent;

    public Animator() {
    }

    // ------------------------------------------------------------ geometry

    /** Sets the rectangle of the view this layer covers, in device pixels. */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setScale(int percent) {
        this.scale = percent > 0 ? percent : 100;
    }

    public int getScale() {
        return scale;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getViewX() {
        return x;
    }

    public int getViewY() {
        return y;
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

    /** True when the device pixel is inside this layer. */
    public boolean containsPoint(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public int toLogicalX(int px) {
        return (px - x) * 100 / scale;
    }

    public int toLogicalY(int py) {
        return (py - y) * 100 / scale;
    }

    // ------------------------------------------------------------ items

    /** Drops the items of the last frame (called before the layer draws again). */
    public void beginFrame() {
        items = new ArrayList<LayoutItem>();
    }

    public int getItemCount() {
        return items.size();
    }

    public LayoutItem getItem(int index) {
        return items.get(index);
    }

    public LayoutItem createItem(int type, int x, int y, int w, int h, int value, Palette palette) {
        LayoutItem item = new LayoutItem(type, x, y, w, h, value, palette);
        items.add(item);
        return item;
    }

    /** The keypad overlay's name for createItem. */
    public LayoutItem createSprite(int type, int x, int y, int w, int h, int value, Palette palette) {
        return createItem(type, x, y, w, h, value, palette);
    }

    /** An item of the type that the current dispatch of this action also goes to, or null. */
    public LayoutItem findActive(int type, int action) {
        if (captured == null || dispatchAction != action) {
            return null;
        }
        for (LayoutItem it : captured) {
            if (it.type == type) {
                return it;
            }
        }
        return null;
    }

    /** An item with this key that the current dispatch of this action also goes to, or null. */
    public LayoutItem findByKey(long key, int action) {
        if (captured == null || dispatchAction != action) {
            return null;
        }
        for (LayoutItem it : captured) {
            if (it.getKey() == key) {
                return it;
            }
        }
        return null;
    }

    /** An item of this type made in the current frame, or null. */
    public LayoutItem findEffect(int type) {
        for (LayoutItem it : items) {
            if (it.type == type) {
                return it;
            }
        }
        return null;
    }

    /** True while a touch that began on an item of this type and value is down. */
    public boolean isAvailable(int type, int value) {
        if (captured == null) {
            return false;
        }
        for (LayoutItem it : captured) {
            if (it.type == type && it.value == value) {
                return true;
            }
        }
        return false;
    }

    /** True while a touch that began on the item is down and still inside it. */
    public boolean isPressed(int type, int value) {
        if (captured == null) {
            return false;
        }
        for (LayoutItem it : captured) {
            if (it.type == type && it.value == value && it.contains(curX, curY)) {
                return true;
            }
        }
        return false;
    }

    /** True while the touch in progress is a drag. */
    public boolean isLocked() {
        return captured != null && dragged;
    }

    /** True while the touch in progress is over an item of this type (of the current frame). */
    public boolean hasOverlay(int type) {
        if (captured == null) {
            return false;
        }
        for (LayoutItem it : items) {
            if (it.type == type && it.contains(curX, curY)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ touch (game thread)

    /** A touch went down at a device pixel; true if it hit items of this layer. */
    public boolean touchDown(int px, int py) {
        int lx = toLogicalX(px);
        int ly = toLogicalY(py);
        ArrayList<LayoutItem> hits = new ArrayList<LayoutItem>();
        for (int i = items.size() - 1; i >= 0; i--) {
            LayoutItem it = items.get(i);
            if (it.contains(lx, ly)) {
                hits.add(it);
            }
        }
        if (hits.isEmpty()) {
            return false;
        }
        captured = hits.toArray(new LayoutItem[hits.size()]);
        dragged = false;
        downTime = System.currentTimeMillis();
        downX = lastX = curX = lx;
        downY = lastY = curY = ly;
        sentRows = new int[captured.length];
        pinchRemainder = 0;
        dispatch(InputEvent.PRESS, 0, 0);
        dispatchAbsolute();
        return true;
    }

    public void touchMove(int px, int py) {
        if (captured == null) {
            return;
        }
        curX = toLogicalX(px);
        curY = toLogicalY(py);
        if (curX == lastX && curY == lastY) {
            return;
        }
        if (Math.abs(curX - downX) > TAP_SLOP || Math.abs(curY - downY) > TAP_SLOP) {
            dragged = true;
        }
        dispatch(InputEvent.DRAG, curX - lastX, curY - lastY);
        dispatchAbsolute();
        lastX = curX;
        lastY = curY;
    }

    public void touchUp(int px, int py) {
        if (captured == null) {
            return;
        }
        curX = toLogicalX(px);
        curY = toLogicalY(py);
        dispatch(InputEvent.RELEASE, curX - lastX, curY - lastY);
        if (!dragged && captured != null) {
            dispatch(InputEvent.TAP, 0, 0);
        }
        dispatch(InputEvent.END, 0, 0);
        captured = null;
    }

    /** Ends the touch in progress with action 10. */
    public void touchCancel() {
        if (captured != null) {
            dispatch(InputEvent.CANCEL, 0, 0);
            captured = null;
        }
    }

    /** Two fingers moved apart by deltaPx device pixels (negative: closer). */
    public void pinch(int deltaPx) {
        if (captured == null) {
            return;
        }
        dragged = true;
        pinchRemainder += deltaPx * 100;
        int delta = pinchRemainder / scale;
        if (delta != 0) {
            pinchRemainder -= delta * scale;
            InputEvent e = event(InputEvent.PINCH, 0, 0);
            e.delta = delta;
            dispatchEach(e);
        }
    }

    /** Called once a frame: sends action 13 while a touch is held. */
    public void holdTick() {
        if (captured != null && System.currentTimeMillis() - downTime >= HOLD_DELAY) {
            dispatch(InputEvent.HOLD, 0, 0);
        }
    }

    public boolean isTouching() {
        return captured != null;
    }

    private InputEvent event(int action, int dx, int dy) {
        InputEvent e = new InputEvent();
        e.setAction(action);
        e.x = curX;
        e.y = curY;
        e.dx = dx;
        e.dy = dy;
        return e;
    }

    private void dispatch(int action, int dx, int dy) {
        InputEvent e = event(action, dx, dy);
        if (action == InputEvent.DRAG) {
            e.offset = dy;
        }
        dispatchEach(e);
    }

    /** Sends action 9 to captured items whose palette has bounds {x, y, w, h, steps, total, ...}. */
    private void dispatchAbsolute() {
        LayoutItem[] targets = captured;
        if (targets == null) {
            return;
        }
        for (LayoutItem it : targets) {
            Palette p = it.palette;
            if (p == null || p.bounds == null || p.bounds.length < 6) {
                continue;
            }
            int[] b = p.bounds;
            InputEvent e = event(InputEvent.SET, 0, 0);
            e.setItem(it);
            int steps = b[4] > 1 ? b[4] : Math.max(1, b[5]);
            e.position = clamp(Math.round((curX - b[0]) * (steps - 1) / (float) Math.max(1, b[2])), 0, steps - 1);
            e.offset = clamp((curY - b[1]) * b[5] / Math.max(1, b[3]), 0, Math.max(0, b[5]));
            deliver(e);
        }
    }

    private void dispatchEach(InputEvent template) {
        LayoutItem[] targets = captured;
        if (targets == null) {
            return;
        }
        for (int i = 0; i < targets.length; i++) {
            LayoutItem it = targets[i];
            InputEvent e = new InputEvent();
            e.setItem(it);
            e.setAction(template.action);
            e.x = template.x;
            e.y = template.y;
            e.dx = template.dx;
            e.dy = template.dy;
            e.delta = template.delta;
            e.position = template.position;
            e.offset = template.offset;
            if (template.action == InputEvent.DRAG && it.palette != null && it.palette.scrollStep > 0
                    && sentRows != null && i < sentRows.length) {
                // The relative offset counts the palette's scroll steps (rows) dragged since the
                // last drag event.
                int rows = (curY - downY) / it.palette.scrollStep;
                e.offset = rows - sentRows[i];
                sentRows[i] = rows;
            }
            deliver(e);
        }
    }

    private void deliver(InputEvent e) {
        int saved = dispatchAction;
        dispatchAction = e.action;
        lastEvent = e;
        try {
            handleEvent(e);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            dispatchAction = saved;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ------------------------------------------------------------ overridable parts

    /** Receives each touch event for an item; the base class only keeps it as the last event. */
    protected void handleEvent(InputEvent e) {
        lastEvent = e;
    }

    /** Draws the layer (FrameListener calls this once a frame). */
    public void draw(Canvas g) {
        render(g);
    }

    /** The content, then the effects. */
    public void render(Canvas g) {
        saveScreenshot(g);
        drawEffects(g);
    }

    /**
     * Draws the content: the base class draws the application's task stack into this layer's
     * rectangle, at its scale.
     */
    public void saveScreenshot(Canvas g) {
        IApplication app = IApplication.getInstance();
        TaskQueue queue = app == null ? null : app.getTaskQueue();
        if (queue == null) {
            return;
        }
        g.save();
        g.setZoom(scale);
        g.setOrigin(x * 100 / scale, y * 100 / scale);
        g.pushClip(0, 0, width * 100f / scale, height * 100f / scale);
        queue.render(g);
        g.popClip();
        g.restore();
    }

    /** With debug flag 0x800 set, outlines the touch items. */
    public void drawEffects(Canvas g) {
        if ((UiManager.getInstance().getFlags() & 0x800) == 0) {
            return;
        }
        g.save();
        g.setZoom(scale);
        g.setOrigin(x * 100 / scale, y * 100 / scale);
        g.setColor(0xFFFF00FF);
        for (LayoutItem it : items) {
            g.drawRect(it.x, it.y, it.width - 1, it.height - 1);
        }
        g.restore();
    }

    /** Ends the touch in progress (the task it belonged to has changed). */
    protected void canResume() {
        touchCancel();
    }

    /** True while the layer animates on its own. */
    public boolean isAnimating() {
        return false;
    }

    /** True while a touch is in progress or the layer animates. */
    public boolean isRunning() {
        return captured != null || isAnimating();
    }

    /** Ends what is running: the touch in progress is cancelled. */
    public void finish() {
        touchCancel();
    }

    public void onHide() {
        touchCancel();
    }

    public void onShow() {
        beginFrame();
    }

    public void onResume() {
        beginFrame();
    }

    public void onDestroy() {
        touchCancel();
        beginFrame();
    }
}
