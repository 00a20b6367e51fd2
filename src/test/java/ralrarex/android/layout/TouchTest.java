/*
 * Drives the engine's touch and key paths on a minimal IApplication activity whose UiManager is
 * laid out as an 800x480 view. A Recorder set as the FrameListener's root keeps what handleEvent
 * receives. Touches sent to the view are queued and reach the layer only when the frames are
 * flushed, mapped to logical coordinates by the game rect's x offset and the scale. Key bits fed
 * through pointerDown or pressKey change the key state only after readInput and updateInput, one
 * frame per pair of calls. tearDown removes the layer and requests exit before the activity is
 * destroyed.
 */
package ralrarex.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.frame.FrameListener;
import ralrarex.android.input.InputEvent;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;

/**
 * A touch on the game's view reaches Animator.handleEvent as InputEvents in logical coordinates,
 * and the keypad-style key bits reach the UiManager's key state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

    /** The smallest application: its game thread only waits for the exit request. */
    public static class TestApp extends IApplication {
        /**
         * An empty anonymous subclass of TaskQueue, and the one getTaskQueue returns.
         */
        final TaskQueue queue = new TaskQueue() {
        };

        /**
         * Sleeps in steps of 10 until isExitRequested turns true, which both terminate and
         * tearDown bring about through requestExit.
         */
        @Override
        protected void mainLoop() {
            while (!isExitRequested()) {
                sleep(10);
            }
        }

        @Override
        public void terminate() {
            requestExit();
        }

        @Override
        public TaskQueue getTaskQueue() {
            return queue;
        }
    }

    /** Records the events it gets. */
    static final class Recorder extends Animator {
        /**
         * Events in arrival order; tests read their actions and coordinates after a flush.
         */
        final List<InputEvent> events = new ArrayList<InputEvent>();

        @Override
        protected void handleEvent(InputEvent e) {
            events.add(e);
        }
    }

    private ActivityController<TestApp> controller;
    private TestApp app;
    private UiManager view;
    private Recorder layer;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(TestApp.class).setup();
        app = controller.get();
        view = UiManager.getInstance();
        // An 800x480 landscape view: scale 200 %, the 480x480 game view centred at x 160.
        view.layout(0, 0, 800, 480);
    }

    @After
    public void tearDown() {
        // Removes the layer from the shared FrameListener so it does not outlive its test; it
        // stays null in the key test, which makes no layer.
        if (layer != null) {
            view.getFrameListener().remove(layer);
        }
        // Exit is requested first so the game thread's loop can end before the activity is
        // destroyed.
        app.requestExit();
        controller.pause().stop().destroy();
    }

    /**
     * A one-pointer event with down and event time both now, recycled once the view has dispatched
     * it.
     */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aTapReachesTheItemInLogicalCoordinates() {
        assertSame(app, IApplication.getInstance());
        assertEquals(200, app.getScalePercent());
        int[] rect = view.getGameRect();
        // 800 - 480 = 320 spare pixels, split evenly, put the game rect's left edge at 160.
        assertEquals(160, rect[0]);
        assertEquals(480, rect[2]);

        layer = new Recorder();
        FrameListener frames = view.getFrameListener();
        frames.setRoot(layer);
        frames.commit();
        // After commit the root layer carries the game rect's x and the view's scale.
        assertEquals(160, layer.getX());
        assertEquals(200, layer.getScale());

        frames.prepare();
        // At x 40 and y 20 with size 20, item 1 covers logical (50, 30); 0x30005 is the value
        // isPressed is checked with below.
        LayoutItem button = layer.createItem(1, 40, 20, 20, 20, 0x30005, Palette.getInstance());
        layer.createItem(2, 100, 100, 10, 10, 0, null); // not under the touch

        // Device (260, 60) is logical ((260 - 160) / 2, 60 / 2) = (50, 30).
        touch(MotionEvent.ACTION_DOWN, 260, 60);
        assertTrue(layer.events.isEmpty()); // queued until the game thread flushes
        frames.flush();
        assertEquals(1, layer.events.size());
        InputEvent down = layer.events.get(0);
        assertEquals(InputEvent.PRESS, down.action);
        assertEquals(InputEvent.PRESS, down.kind);
        assertSame(button, down.item);
        assertSame(button, down.data);
        assertEquals(50, down.x);
        assertEquals(30, down.y);
        // The layer counts as running while the press lasts and stops after the release.
        assertTrue(layer.isPressed(1, 0x30005));
        assertTrue(layer.isRunning());

        // Device x 262 maps to logical 51, so the event after the press has x 51 and dx 1 from the
        // press's 50, and the list then ends with actions 5 and 6.
        touch(MotionEvent.ACTION_UP, 262, 62);
        frames.flush();
        List<Integer> actions = new ArrayList<Integer>();
        for (InputEvent e : layer.events) {
            actions.add(e.action);
        }
        assertEquals(List.of(0, 1, 5, 6), actions);
        assertEquals(51, layer.events.get(1).x);
        assertEquals(1, layer.events.get(1).dx);
        assertFalse(layer.isRunning());
    }

    @Test
    public void aDragSendsRelativeMovesAndNoTap() {
        layer = new Recorder();
        FrameListener frames = view.getFrameListener();
        frames.setRoot(layer);
        frames.commit();
        frames.prepare();
        layer.createItem(17, 0, 0, 240, 240, 0, null);

        touch(MotionEvent.ACTION_DOWN, 200, 100);  // logical (20, 50)
        touch(MotionEvent.ACTION_MOVE, 240, 100);  // (40, 50)
        touch(MotionEvent.ACTION_MOVE, 240, 140);  // (40, 70)
        touch(MotionEvent.ACTION_UP, 240, 140);
        frames.flush();
        List<Integer> actions = new ArrayList<Integer>();
        for (InputEvent e : layer.events) {
            actions.add(e.action);
        }
        // Each move gives an 8, then a 1 and a 6, with no 5 as in the tap; the first move goes
        // from logical x 20 to 40 (dx 20, dy 0), the second from y 50 to 70 (dy 20).
        assertEquals(List.of(0, 8, 8, 1, 6), actions);
        InputEvent first = layer.events.get(1);
        assertEquals(40, first.x);
        assertEquals(20, first.dx);
        assertEquals(0, first.dy);
        assertEquals(20, layer.events.get(2).dy);
        assertEquals(70, layer.events.get(2).y);
    }

    @Test
    public void keyBitsFromTheKeypadAndTheViewReachTheKeyState() {
        // KEY_UP shows as bit 17: after one readInput and updateInput it is both held and newly
        // pressed, after a second only held.
        view.pointerDown(UiManager.KEY_UP);
        view.readInput();
        UiManager.updateTime();
        view.updateInput();
        assertTrue(view.isPressed(1 << 17));
        assertTrue(view.wasPressed(1 << 17));
        view.readInput();
        view.updateInput();
        assertEquals(1 << 17, view.getButtons());
        assertFalse(view.wasPressed(1 << 17));
        view.pointerUp(UiManager.KEY_UP);
        // After pointerUp and one update, bit 17 is gone and bit 20 from pressKey alone is held;
        // the next update with nothing fed clears it.
        view.pressKey(1 << 20);
        view.readInput();
        view.updateInput();
        assertFalse(view.isPressed(1 << 17));
        assertTrue(view.isKeyPressed(1 << 20));
        assertEquals(1 << 20, view.getButtons());
        view.readInput();
        view.updateInput();
        assertEquals(0, view.getButtons());
        // keyBitFor gives an Android key code its bit in the same layout, right next to up's 17.
        assertEquals(1 << 18, UiManager.keyBitFor(android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNotNull(app.getHandler());
    }
}
