package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import ralrarex.android.frame.FrameListener;

/**
 * The game's view and the singleton that owns the drawing surface, the soft-key titles, the key
 * and pointer state, the flags and the frame listener.
 *
 * Drawing: the game thread draws a frame into a Bitmap the size of the view (getGraphics), and
 * flushGraphics copies it to the front Bitmap that onDraw shows. copyScreen and writeScreenshot
 * read what the screen shows. The logical screen is 240x240, scaled to the view by getScale()
 * percent (the largest that fits) and placed at the top centre in portrait, centred in landscape
 * (getGameRect).
 *
 * Keys are DoJa bitmasks (1 << key code): digits 0-9 are bits 0-9, '*' bit 10, '#' bit 11, LEFT
 * 1<<16, UP 1<<17, RIGHT 1<<18, DOWN 1<<19, SELECT 1<<20, SOFT1 1<<21, SOFT2 1<<22. The input
 * state is sampled once a frame (readInput, updateInput): getButtons sees the keys down this
 * frame, isPressed/wasPressed/isKeyPressed the ones that went down this frame, and
 * isHeld/isRepeated/isKeyRepeated those plus auto-repeat (after 400 ms, every 100 ms). The map's
 * own input object (create) answers isPressed with the keys down this frame.
 *
 * Touches on the view go to the frame listener, which hands them to the animators on the game
 * thread in their logical coordinates.
 */
public class UiManager extends View {
    public static final int KEY_ASTERISK = 1 << 10;
    public static final int KEY_POUND = 1 << 11;
    public static final int KEY_LEFT = 1 << 16;
    public static final int KEY_UP = 1 << 17;
    public static final int KEY_RIGHT = 1 << 18;
    public static final int KEY_DOWN = 1 << 19;
    public static final int KEY_SELECT = 1 << 20;
    public static final int KEY_SOFT1 = 1 << 21;
    public static final int KEY_SOFT2 = 1 << 22;

    public static final int LOGICAL_SIZE = 240;
    private static final int REPEAT_DELAY = 400;
    private static final int REPEAT_INTERVAL = 100;

    private static UiManager instance;
    private static UiManager heldKeys;
    private static long frameTime = System.currentTimeMillis();

    private IApplication application;
    private final FrameListener frameListener = new FrameListener();

    // Surface: back is drawn by the game thread, front is shown by onDraw.
    private final Object surfaceLock = new Object();
    private Bitmap back;
    private Bitmap front;
    private Canvas graphics;
    private volatile int viewWidth;
    private volatile int viewHeight;
    private final HashMap<Object, Image> panels = new HashMap<Object, Image>();

    private volatile String leftText = "";
    private volatile String rightText = "";
    private String[] keyTexts = {"", ""};
    private volatile int flags;
    private volatile boolean highlighted;
    private volatile boolean docked = true;
    private volatile int dockOffset;
    private volatile boolean inputEnabled = true;
    private Focus focus;
    private Toast toast;

    // Keys. held/latched/clicks are written by any thread under keyLock; the rest by the game
    // thread once a frame.
    private final Object keyLock = new Object();
    private int held;
    private int latched;
    private int clicks;
    private int sampled;
    private int current;
    private int previous;
    private int edges;
    private int repeats;
    private final long[] downSince = new long[32];
    private final long[] lastRepeat = new long[32];

    // Pinch tracking on the UI thread.
    private float pinchDistance = -1f;

    /** Something the game can show or hide (the ad banner). */
    public static class Focus {
        private final View view;

        public Focus(View view) {
            this.view = view;
        }

        public void setVisible(final boolean visible) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }

    }

    public UiManager(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // ------------------------------------------------------------ statics

    /** The one instance; made on first use with the running activity (or the application). */
    public static synchronized UiManager getInstance() {
        if (instance == null) {
            Context context = IApplication.getInstance();
            if (context == null) {
                context = currentApplication();
            }
            instance = new UiManager(context);
        }
        return instance;
    }

    /**
     * The map's own input object, which its scrolling reads: its isPressed sees the keys the
     * instance has down this frame, so an arrow held on the map scrolls on (and faster).
     */
    public static synchronized UiManager create() {
        if (heldKeys == null) {
            heldKeys = new UiManager(getInstance().getContext());
        }
        return heldKeys;
    }

    /** Makes a new instance for the activity, keeping the titles and flags of the old one. */
    static synchronized UiManager attach(Activity activity) {
        UiManager old = instance;
        if (old != null && old.getContext() == activity) {
            old.detachFromParent();
            return old;
        }
        UiManager view = new UiManager(activity);
        if (old != null) {
            old.detachFromParent();
            view.leftText = old.leftText;
            view.rightText = old.rightText;
            view.flags = old.flags;
            view.application = old.application;
            for (int i = 0; i < old.frameListener.getAnimators().size(); i++) {
                view.frameListener.add((ralrarex.android.layout.Animator) old.frameListener.getAnimators().elementAt(i));
            }
        }
        instance = view;
        return view;
    }

    private void detachFromParent() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private static Context currentApplication() {
        try {
            Class<?> c = Class.forName("android.app.ActivityThread");
            return (Context) c.getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new UiException("no Android context for the UiManager", e);
        }
    }

    /** Asks the view to show the front surface again. */
    public static void refresh() {
        UiManager ui = instance;
        if (ui != null) {
            ui.postInvalidate();
        }
    }

    /** Notes the time of this frame; key repeat is timed against it. */
    public static void updateTime() {
        frameTime = System.currentTimeMillis();
    }

    /** Opens the URL in a browser, on the UI thread. */
    public static void openUrl(final String url) {
        final IApplication app = IApplication.getInstance();
        if (app == null || url == null) {
            return;
        }
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Hides the message that showText put up. */
    public static void clearMessage() {
        final UiManager ui = instance;
        final IApplication app = IApplication.getInstance();
        if (ui == null || app == null) {
            return;
        }
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ui.toast != null) {
                    ui.toast.cancel();
                    ui.toast = null;
                }
            }
        });
    }

    // ------------------------------------------------------------ setup and titles

    public void setApplication(IApplication app) {
        this.application = app;
    }

    public IApplication getApplication() {
        return application != null ? application : IApplication.getInstance();
    }

    /** The soft-key labels, left and right. */
    public void setTitles(String left, String right) {
        leftText = left == null ? "" : left;
        rightText = right == null ? "" : right;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }

    /** The soft keys' labels as this frame's input was sampled, which a key going down answers to. */
    public String[] getKeyTexts() {
        return keyTexts;
    }

    /** Shows a short message over the game (a toast); called statically and on the instance. */
    public static void showText(final String text) {
        final IApplication app = IApplication.getInstance();
        if (app == null || text == null) {
            return;
        }
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                UiManager ui = getInstance();
                if (ui.toast != null) {
                    ui.toast.cancel();
                }
                ui.toast = Toast.makeText(app, text, Toast.LENGTH_LONG);
                ui.toast.show();
            }
        });
    }

    // ------------------------------------------------------------ surface

    public FrameListener getFrameListener() {
        return frameListener;
    }

    /** Width of the drawing surface: the view's width, or 240 before the view is laid out. */
    public int getSurfaceWidth() {
        return viewWidth > 0 ? viewWidth : LOGICAL_SIZE;
    }

    public int getSurfaceHeight() {
        return viewHeight > 0 ? viewHeight : LOGICAL_SIZE;
    }

    /** Percent by which the 240x240 logical screen is scaled to fit the view. */
    public int getScale() {
        int s = Math.min(getSurfaceWidth(), getSurfaceHeight()) * 100 / LOGICAL_SIZE;
        return Math.max(1, s);
    }

    /** The game view {x, y, w, h} in device pixels: top centre in portrait, centred otherwise. */
    public int[] getGameRect() {
        int w = getSurfaceWidth();
        int h = getSurfaceHeight();
        int size = LOGICAL_SIZE * getScale() / 100;
        int x = (w - size) / 2;
        int y = h > w ? 0 : (h - size) / 2;
        return new int[] {x, y, size, size};
    }

    /** The canvas of the back surface, reset to its defaults; sized to the view. */
    public Canvas getGraphics() {
        synchronized (surfaceLock) {
            int w = getSurfaceWidth();
            int h = getSurfaceHeight();
            if (back == null || back.getWidth() != w || back.getHeight() != h) {
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                back.eraseColor(0xFF000000);
                if (graphics == null) {
                    graphics = new Canvas(back);
                } else {
                    graphics.setTarget(back);
                }
                frameListener.commit();
            }
            graphics.release();
            return graphics;
        }
    }

    /** Shows what was drawn: copies the back surface to the front and redraws the view. */
    public void flushGraphics() {
        synchronized (surfaceLock) {
            if (back == null) {
                return;
            }
            if (front == null || front.getWidth() != back.getWidth() || front.getHeight() != back.getHeight()) {
                front = back.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                new android.graphics.Canvas(front).drawBitmap(back, 0f, 0f, null);
            }
        }
        postInvalidate();
    }

    /** A copy of what the screen shows, or null before the first flush. */
    public Bitmap copyScreen() {
        synchronized (surfaceLock) {
            return front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Writes what the screen shows as a PNG; false if nothing was shown yet or writing failed. */
    public boolean writeScreenshot(File file) {
        Bitmap shot = copyScreen();
        if (shot == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            shot.recycle();
        }
    }

    /** Starts drawing into an off-screen canvas; it comes back reset. */
    /** Readies a buffer the view shows at its scale: reset, with that scale as its zoom. */
    public Canvas beginDraw(Canvas c) {
        if (c != null) {
            c.release();
            c.setShownScale(getScale());
        }
        return c;
    }

    public void endDraw(Canvas c) {
        if (c != null) {
            c.release();
        }
    }

    public Canvas beginOffscreen(Canvas c) {
        if (c != null) {
            c.release();
        }
        return c;
    }

    public void endOffscreen(Canvas c) {
        endDraw(c);
    }

    /**
     * A canvas to draw into: the given Canvas itself, or for any other key (a panel id) the canvas
     * of a 240x240 off-screen panel kept for that key.
     */
    public Canvas getCanvas(Object key) {
        if (key instanceof Canvas) {
            return beginDraw((Canvas) key);
        }
        synchronized (panels) {
            Image panel = panels.get(key);
            if (panel == null) {
                panel = Image.create(LOGICAL_SIZE, LOGICAL_SIZE);
                panels.put(key, panel);
            }
            return beginDraw(panel.getCanvas());
        }
    }

    public void release(Canvas c) {
        endDraw(c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        synchronized (surfaceLock) {
            if (front != null) {
                canvas.drawBitmap(front, 0f, 0f, null);
            } else {
                canvas.drawColor(0xFF000000);
            }
        }
    }

    // ------------------------------------------------------------ layout facts

    /** Height of the area the game may use, in device pixels. */
    public int getAreaHeight() {
        return getSurfaceHeight();
    }

    public boolean isDocked() {
        return docked;
    }

    public int getDockOffset() {
        return dockOffset;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean on) {
        highlighted = on;
    }

    /** The view the game can show or hide (the ad banner), or null. */
    public Focus getFocus() {
        return focus;
    }

    public void setFocusView(View view) {
        focus = view == null ? null : new Focus(view);
    }

    // ------------------------------------------------------------ flags

    public int getFlags() {
        return flags;
    }

    public synchronized void setFlags(int f) {
        flags = f;
    }

    /** A tap that acts as the keys (the map's tap on a followed resident is select): pressed for one frame. */
    public void addFlag(int f) {
        pressKey(f);
    }

    /** The view's enabled state (the 画面效果 setting's highest level turns it on), set on the UI thread. */
    @Override
    public void setEnabled(final boolean enabled) {
        post(new Runnable() {
            @Override
            public void run() {
                UiManager.super.setEnabled(enabled);
            }
        });
    }

    // ------------------------------------------------------------ input

    public void setInputEnabled(boolean on) {
        inputEnabled = on;
        frameListener.setEnabled(on);
    }

    /** Samples the keys down now (plus those pressed and released since the last sample). */
    public void readInput() {
        synchronized (keyLock) {
            sampled = held | latched | clicks;
            latched = 0;
            clicks = 0;
        }
    }

    /** Works out this frame's pressed, newly pressed and repeated keys from the sample. */
    public void updateInput() {
        long now = frameTime;
        int now_ = sampled;
        edges = now_ & ~previous;
        repeats = edges;
        for (int bit = 0; bit < 32; bit++) {
            int mask = 1 << bit;
            if ((edges & mask) != 0) {
                downSince[bit] = now;
                lastRepeat[bit] = now;
            } else if ((now_ & mask) != 0 && now - downSince[bit] >= REPEAT_DELAY
                    && now - lastRepeat[bit] >= REPEAT_INTERVAL) {
                repeats |= mask;
                lastRepeat[bit] = now;
            }
        }
        current = now_;
        previous = now_;
        keyTexts[0] = leftText;
        keyTexts[1] = rightText;
    }

    /** Reads fresh input for the first frame of a form. */
    public void prepare() {
        readInput();
        updateInput();
    }

    /** Turns input on with nothing pressed. */
    public void startInput() {
        setInputEnabled(true);
        resetKeys();
    }

    public boolean isPressed(int bits) {
        return this == heldKeys ? (getInstance().getButtons() & bits) != 0 : (edges & bits) != 0;
    }

    public boolean isHeld(int bits) {
        return (repeats & bits) != 0;
    }

    public boolean wasPressed(int bits) {
        return (edges & bits) != 0;
    }

    public boolean isKeyPressed(int bits) {
        return (edges & bits) != 0;
    }

    public boolean isRepeated(int bits) {
        return (repeats & bits) != 0;
    }

    public boolean isKeyRepeated(int bits) {
        return (repeats & bits) != 0;
    }

    public int getButtons() {
        return current;
    }

    /** A press and release of the keys, seen as pressed for one frame. */
    public void pressKey(int bits) {
        synchronized (keyLock) {
            clicks |= bits;
        }
    }

    public void keyDown(int bits) {
        synchronized (keyLock) {
            held |= bits;
            latched |= bits;
        }
    }

    public void keyUp(int bits) {
        synchronized (keyLock) {
            held &= ~bits;
        }
    }

    public void pointerDown(int bits) {
        keyDown(bits);
    }

    public void pointerUp(int bits) {
        keyUp(bits);
    }

    public void pointerClick(int bits) {
        pressKey(bits);
    }

    /** Forgets this frame's keys; keys still held count again only when pressed anew. */
    public void clearKeys() {
        synchronized (keyLock) {
            clicks = 0;
            latched = 0;
            previous = held;
        }
        current = 0;
        edges = 0;
        repeats = 0;
    }

    /** Restarts the auto-repeat delay of the held keys. */
    public void clearRepeat() {
        repeats = 0;
        long now = frameTime;
        for (int i = 0; i < 32; i++) {
            downSince[i] = now;
            lastRepeat[i] = now;
        }
    }

    /** Ends the touch in progress. */
    public void clearTouch() {
        frameListener.cancelTouch();
    }

    public void clearInput() {
        clearKeys();
        clearTouch();
    }

    public void clearAll() {
        resetKeys();
        clearRepeat();
        clearTouch();
    }

    /** Nothing pressed or held any more. */
    public void resetKeys() {
        synchronized (keyLock) {
            held = 0;
            latched = 0;
            clicks = 0;
            sampled = 0;
        }
        current = 0;
        previous = 0;
        edges = 0;
        repeats = 0;
    }

    public void reset() {
        resetKeys();
        clearTouch();
    }

    /** The DoJa key bit for an Android key code, or 0. */
    public static int keyBitFor(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 1 << (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                return KEY_ASTERISK;
            case KeyEvent.KEYCODE_POUND:
                return KEY_POUND;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return KEY_UP;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return KEY_RIGHT;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return KEY_SELECT;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SOFT_LEFT:
                return KEY_SOFT1;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                return KEY_SOFT2;
            default:
                return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int bit = keyBitFor(keyCode);
        if (bit == 0) {
            return super.onKeyDown(keyCode, event);
        }
        keyDown(bit);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = keyBitFor(keyCode);
        if (bit == 0) {
            return super.onKeyUp(keyCode, event);
        }
        keyUp(bit);
        return true;
    }

    /** Queues the touch for the game thread, in device pixels of this view. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinchDistance = -1f;
                frameListener.postTouch(FrameListener.TOUCH_DOWN, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() >= 2) {
                    pinchDistance = distance(e);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2 && pinchDistance >= 0f) {
                    float d = distance(e);
                    int delta = (int) (d - pinchDistance);
                    if (delta != 0) {
                        pinchDistance += delta;
                        frameListener.postTouch(FrameListener.TOUCH_PINCH, delta, 0);
                    }
                } else {
                    frameListener.postTouch(FrameListener.TOUCH_MOVE, x, y);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                pinchDistance = -1f;
                return true;
            case MotionEvent.ACTION_UP:
                frameListener.postTouch(FrameListener.TOUCH_UP, x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                frameListener.postTouch(FrameListener.TOUCH_CANCEL, x, y);
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    private static float distance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
