package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.screen.FrameTimer;
import app.screen.MapScreen;
import ralrarex.android.task.Task;
import ralrarex.android.ui.UiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    // Idles the main looper until the front task has the id, or fails after about 20 s.
    static void waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            Task top = FrameTimer.getInstance().top();
            if (top != null && top.getKind() == id) {
                waitForFrames();
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(id, FrameTimer.getInstance().top().getKind());
    }

    static void press(int bit) throws InterruptedException {
        UiManager.getInstance().keyDown(bit);
        waitForFrames();
        UiManager.getInstance().keyUp(bit);
        waitForFrames();
    }

    // A touch in view pixels (the game view is the top 320 x 320 of Robolectric's 320 x 470).
    static void tap(int x, int y) throws InterruptedException {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            PlayScript.touch(action, x, y);
            waitForFrames();
        }
    }

    static void waitForFrames() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    // Starts Main as a new user would and opens a new game in save 1, up to the map (task 2).
    static void startNewGame() throws Exception {
        PlayScript.signPackage();
        Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        waitFor(1);
        // A touch on the first row, new game, opens its slot question; select answers it with the
        // first button.
        tap(60, 58);
        waitFor(4);
        press(UiManager.KEY_SELECT);
        waitFor(2);
    }

    @Test
    public void bootsOnTheShippedDataAndReachesTheMap() throws Exception {
        startNewGame();
        // The map keeps running its frames.
        int frame = FrameTimer.getInstance().frameCount;
        waitForFrames();
        assertTrue(FrameTimer.getInstance().frameCount > frame);
        assertEquals(2, FrameTimer.getInstance().top().getKind());
        // a drag on the map moves its view, so the cell at its centre changes
        int[] centre = ((MapScreen) FrameTimer.getInstance().top()).getPreviewPos().clone();
        PlayScript.touch(MotionEvent.ACTION_DOWN, 100, 100);
        for (int i = 1; i <= 10; i++) {
            waitForFrames();
            PlayScript.touch(MotionEvent.ACTION_MOVE, 100 + 8 * i, 100 + 4 * i);
        }
        PlayScript.touch(MotionEvent.ACTION_UP, 180, 140);
        waitForFrames();
        assertFalse(Arrays.equals(centre, ((MapScreen) FrameTimer.getInstance().top()).getPreviewPos()));
    }
}
