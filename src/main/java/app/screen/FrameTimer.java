package app.screen;

import app.core.Game;
import ralrarex.android.frame.FrameListener;
import ralrarex.android.task.Task;
import ralrarex.android.task.TaskQueue;
import ralrarex.android.ui.UiManager;

/**
 * Singleton queue that paces frames and counts FPS. getInstance is unsynchronized, so the first
 * call should come from one thread.
 */
public final class FrameTimer extends TaskQueue {

    private static FrameTimer instance;
    private long lastUpdateMs;
    private int frameInterval;
    private int currentFps;
    public int frameCount;
    private int pauseCountdown;
    private int inPauseState;
    private long fpsTimer;
    private int fpsFrameCount;
    private boolean skipFrameSync;
    private int lastActiveTask;
    private int lastScreenState;
    private int lastScreenId;

    {
        this.lastUpdateMs = System.currentTimeMillis();
        // frameInterval holds the target FPS plus one. setFrameRate(20) stores 21, and
        // getTargetFps subtracts the one again.
        this.frameInterval = 21;
        this.currentFps = 1;
        this.lastActiveTask = -1;
        this.lastScreenId = -1;
    }

    static {
        FrameTimer.instance = null;
    }

    protected FrameTimer() {
    }

    public static FrameTimer getInstance() {
        if (FrameTimer.instance == null) {
            FrameTimer.instance = new FrameTimer();
        }
        return FrameTimer.instance;
    }

    public final void setFrameRate(final int n) {
        this.frameInterval = n + 1;
    }

    @Override
    public final void pause() {
        super.pause();
    }

    /**
     * Acts only when task id 4 is on top. It sets delay 5 when the same screen 0 returns with a
     * changed level. Coming back from task 2 to screen 0 restarts startTime.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        final Task top = this.top();
        if (top.getId() == 4) {
            final GameScreen2 gameScreen2 = (GameScreen2)top;
            if (top.getId() == this.lastActiveTask && gameScreen2.screenId == 0 && gameScreen2.screenId == this.lastScreenId && gameScreen2.level != this.lastScreenState) {
                gameScreen2.delay = 5;
            }
            if (this.lastActiveTask == 2 && gameScreen2.screenId == 0) {
                gameScreen2.startTime = System.currentTimeMillis();
            }
            this.lastScreenId = gameScreen2.screenId;
            this.lastScreenState = gameScreen2.level;
        }
        this.lastActiveTask = top.getId();
    }

    @Override
    protected final void onExit() {
        Game.getInstance();
        // Example: frameInterval 21 gives 1000/21 = 47 ms per frame.
        final int frameTime = 1000 / this.frameInterval;
        if (!this.skipFrameSync) {
            try {
                // Wait out the rest of the frame while still feeding the listener
                final FrameListener frameListener = UiManager.getInstance().getFrameListener();
                // Spins with sleep(0) until frameTime has passed, ticking the listener each pass.
                // Any exception ends the wait quietly.
                while (System.currentTimeMillis() - this.lastUpdateMs < frameTime) {
                    Thread.sleep(0L);
                    frameListener.tick();
                }
            }
            catch (Exception ex) {}
        }
        this.lastUpdateMs = System.currentTimeMillis();
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - this.lastUpdateMs) < 0L) {
            elapsed = frameTime;
        }
        // Once per second the frames counted become currentFps, which is kept at 1 or more.
        if (System.currentTimeMillis() - this.fpsTimer >= 1000L) {
            this.currentFps = this.fpsFrameCount;
            if (this.currentFps <= 0) {
                this.currentFps = 1;
            }
            this.fpsFrameCount = 0;
            this.fpsTimer = System.currentTimeMillis();
        }
        else {
            ++this.fpsFrameCount;
        }
        // Countdown 1 refreshes at once and moves to 2. In 2, inPauseState drops by elapsed ms,
        // and a second refresh at zero clears both fields.
        if (this.pauseCountdown == 1) {
            UiManager.refresh();
            this.pauseCountdown = 2;
        }
        else if (this.pauseCountdown == 2) {
            this.inPauseState -= (int)elapsed;
            if (this.inPauseState <= 0) {
                UiManager.refresh();
                this.pauseCountdown = 0;
                this.inPauseState = 0;
            }
        }
        // Wraps to 0 at Integer.MAX_VALUE instead of going negative.
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
        super.onExit();
    }

    /**
     * What the board, its tiles and placed objects call after a change: the whole stack is drawn
     * again, the map's ground buffer too (otherwise redrawn only where the camera moved).
     */
    public final void refresh() {
        this.requestRedraw();
        for (int i = 0; i < this.size(); i++) {
            if (this.getTask(i) instanceof MapScreen) {
                ((MapScreen) this.getTask(i)).resetCursor();
            }
        }
    }

    public final int getCurrentFps() {
        return this.currentFps;
    }

    public final int getTargetFps() {
        return this.frameInterval - 1;
    }

    /** Ends the queue as a stop from the welcome dialog does: no more pushes, every task finished. */
    public final void stop() {
        this.stopped = true;
        clearTasks();
    }

    /** Starts the frame wait afresh, so time spent blocked (e.g. in a dialog) is not waited out. */
    public final void resetClock() {
        this.lastUpdateMs = System.currentTimeMillis();
    }

    /** Ends the program (every task finished); the map calls it once it has opened the home page. */
    public final boolean isDone() {
        return this.clearTasks();
    }
}
