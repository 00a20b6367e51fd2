package ralrarex.android.frame;

import java.util.ArrayDeque;
import java.util.Vector;

import ralrarex.android.ads.AdBannerView;
import ralrarex.android.layout.Animator;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;

/**
 * The per-frame pump between the UI thread and the game thread, owned by the UiManager. It holds
 * the animators (screen layers); the first one added is the root, which covers the game view
 * (the 240x240 logical screen scaled by the view's percent); the others cover the view above the
 * ad banner (the whole view while ads are off), and StatusOverlay draws its house banner under
 * that bottom, in the ad's place.
 *
 * The view queues raw touches here from the UI thread (postTouch); flush, update and tick hand
 * them to the animators on the game thread, so all touch handling runs there. The draw calls paint
 * a frame: background (black), content (the root; while no layer was added, a plain Animator that
 * draws the application's task stack), overlay (the other layers), foreground (debug text when
 * flag 0x800 is set).
 */
public class FrameListener {
    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_MOVE = 1;
    public static final int TOUCH_UP = 2;
    public static final int TOUCH_CANCEL = 3;
    public static final int TOUCH_PINCH = 4;

    private final Vector animators = new Vector();
    private final Vector hidden = new Vector();
    private final ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
    private Animator root;
    /** Draws the task stack in the game view while no layer has been added. */
    private final Animator defaultRoot = new Animator();
    private Animator touchTarget;
    private boolean enabled = true;
    private long lastFrameTime;
    private int fps;

    /** The animators, root first (TaskQueue finishes the running ones on task changes). */
    public Vector getAnimators() {
        return animators;
    }

    /** Adds a layer on top; the first layer added becomes the root. */
    public synchronized void add(Animator a) {
        if (a != null && !animators.contains(a)) {
            animators.addElement(a);
            if (root == null) {
                root = a;
            }
            layout(a);
        }
    }

    public synchronized void remove(Animator a) {
        if (a == null) {
            return;
        }
        if (touchTarget == a) {
            a.touchCancel();
            touchTarget = null;
        }
        animators.removeElement(a);
        hidden.removeElement(a);
        if (root == a) {
            root = animators.isEmpty() ? null : (Animator) animators.elementAt(0);
        }
    }

    public synchronized void setRoot(Animator a) {
        add(a);
        root = a;
        layoutAll();
    }

    public synchronized Animator getRoot() {
        return root;
    }

    public synchronized void show(Animator a) {
        if (hidden.removeElement(a)) {
            a.onShow();
        }
    }

    public synchronized void hide(Animator a) {
        if (a != null && !hidden.contains(a)) {
            hidden.addElement(a);
            if (touchTarget == a) {
                touchTarget = null;
            }
            a.onHide();
        }
    }

    public synchronized boolean isVisible(Animator a) {
        return animators.contains(a) && !hidden.contains(a);
    }

    /** While disabled, queued touches wait (tasks initialise with input off). */
    public synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    // ------------------------------------------------------------ UI thread

    /** Queues a touch in device pixels of the view; for TOUCH_PINCH, x is the distance change. */
    public void postTouch(int kind, int x, int y) {
        synchronized (queue) {
            queue.addLast(new int[] {kind, x, y});
        }
    }

    // ------------------------------------------------------------ game thread

    /** Hands the queued touches to the animators. */
    public void flush() {
        if (!isEnabledNow()) {
            return;
        }
        while (true) {
            int[] t;
            synchronized (queue) {
                t = queue.pollFirst();
            }
            if (t == null) {
                return;
            }
            deliver(t);
        }
    }

    /** Flushes the queue, then sends hold events for the touch in progress. */
    public void update() {
        flush();
        Animator target;
        synchronized (this) {
            target = touchTarget;
        }
        if (target != null && isEnabledNow()) {
            target.holdTick();
            if (!target.isTouching()) {
                synchronized (this) {
                    touchTarget = null;
                }
            }
        }
    }

    /** Applies the view's current size and scale to the layers' rectangles. */
    public void commit() {
        layoutAll();
    }

    /** Starts a frame: every layer drops the touch items of the last frame. */
    public void prepare() {
        Animator[] list = snapshot();
        for (Animator a : list) {
            a.beginFrame();
        }
        long now = System.currentTimeMillis();
        if (lastFrameTime != 0 && now > lastFrameTime) {
            fps = (int) (1000 / (now - lastFrameTime));
        }
        lastFrameTime = now;
    }

    /** Called while the game thread waits out a frame: keeps touches flowing. */
    public void tick() {
        flush();
    }

    public void drawBackground(Canvas g) {
        g.release();
        g.setColor(0xFF000000);
        g.fillRect(0, 0, g.getWidth(), g.getHeight());
    }

    public void drawContent(Canvas g) {
        Animator r;
        synchronized (this) {
            if (root == null) {
                layout(defaultRoot);
                r = defaultRoot;
            } else {
                r = !hidden.contains(root) ? root : null;
            }
        }
        if (r != null) {
            g.release();
            r.draw(g);
            g.release();
        }
    }

    public void drawOverlay(Canvas g) {
        Animator[] list = snapshot();
        for (Animator a : list) {
            if (a != root) {
                g.release();
                a.draw(g);
                g.release();
            }
        }
    }

    public void drawForeground(Canvas g) {
        if ((UiManager.getInstance().getFlags() & 0x800) != 0) {
            g.release();
            g.setColor(0xFFFFFF00);
            g.drawString(fps + "fps", 2, 2);
        }
    }

    /** Ends the touch in progress. */
    public void cancelTouch() {
        Animator target;
        synchronized (this) {
            target = touchTarget;
            touchTarget = null;
        }
        synchronized (queue) {
            queue.clear();
        }
        if (target != null) {
            target.touchCancel();
        }
    }

    // ------------------------------------------------------------ internals

    private synchronized boolean isEnabledNow() {
        return enabled;
    }

    private synchronized Animator[] snapshot() {
        Vector v = new Vector();
        for (int i = 0; i < animators.size(); i++) {
            Object a = animators.elementAt(i);
            if (!hidden.contains(a)) {
                v.addElement(a);
            }
        }
        Animator[] out = new Animator[v.size()];
        v.copyInto(out);
        return out;
    }

    private void deliver(int[] t) {
        switch (t[0]) {
            case TOUCH_DOWN: {
                Animator old;
                synchronized (this) {
                    old = touchTarget;
                    touchTarget = null;
                }
                if (old != null) {
                    old.touchCancel();
                }
                Animator[] list = snapshot();
                // The topmost layer that has items under the touch takes it; the root only inside
                // its rectangle, the others also under their bottom (the house banner).
                for (int i = list.length - 1; i >= 0; i--) {
                    if ((list[i] != root || list[i].containsPoint(t[1], t[2])) && list[i].touchDown(t[1], t[2])) {
                        synchronized (this) {
                            touchTarget = list[i];
                        }
                        break;
                    }
                }
                break;
            }
            case TOUCH_MOVE:
                if (currentTarget() != null) {
                    currentTarget().touchMove(t[1], t[2]);
                }
                break;
            case TOUCH_UP: {
                Animator a = currentTarget();
                synchronized (this) {
                    touchTarget = null;
                }
                if (a != null) {
                    a.touchUp(t[1], t[2]);
                }
                break;
            }
            case TOUCH_CANCEL: {
                Animator a = currentTarget();
                synchronized (this) {
                    touchTarget = null;
                }
                if (a != null) {
                    a.touchCancel();
                }
                break;
            }
            case TOUCH_PINCH:
                if (currentTarget() != null) {
                    currentTarget().pinch(t[1]);
                }
                break;
            default:
                break;
        }
    }

    private synchronized Animator currentTarget() {
        return touchTarget;
    }

    private synchronized void layoutAll() {
        for (int i = 0; i < animators.size(); i++) {
            layout((Animator) animators.elementAt(i));
        }
    }

    private void layout(Animator a) {
        UiManager ui = UiManager.getInstance();
        if (a == root || a == defaultRoot) {
            int[] r = ui.getGameRect();
            a.setBounds(r[0], r[1], r[2], r[3]);
            a.setScale(ui.getScale());
        } else {
            a.setBounds(0, 0, ui.getSurfaceWidth(), ui.getSurfaceHeight() - AdBannerView.getHeightPx());
        }
    }
}
