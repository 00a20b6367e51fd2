/*
 * Runs a stack of Task objects one step per processFrame call. Each frame either removes one
 * finished task, initialises one new task, or runs the top task's frame, and otherwise draws
 * through the frame listener and applies a slow-frame garbage-collection heuristic. pushTask,
 * popTask, removeTask and clearTasks only reorder the list and change state numbers; processFrame
 * does the actual removal and advancing. runningTask records which task is inside a callback, so
 * getCurrentTask can report it. run draws activeTask on its own loop for as long as that field
 * stays non-null.
 */
package ralrarex.android.task;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.layout.Animator;
import ralrarex.android.frame.FrameListener;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ScreenLock;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.ObjectList;

public class TaskQueue implements Runnable {

    /**
     * Ordered bottom to top; peek returns the last element, which is the top, current task.
     */
    protected ObjectList tasks = new ObjectList();
    /**
     * Set by pause; while it is true, processFrame only asks the top task whether it can resume.
     */
    protected boolean suspended = false;
    /**
     * When true, render draws every task; otherwise it draws only the top one.
     */
    protected boolean redrawNeeded = true;
    protected boolean skipFrame = false;
    protected boolean firstRun = true;
    protected Thread thread;
    protected Task activeTask;
    protected Task pendingTask;
    /**
     * Set around each task callback and cleared in finally, so it is reset even when the callback
     * throws.
     */
    protected Task runningTask;
    protected boolean welcomeRequested;
    protected boolean stopped;
    /**
     * lastGcTime, gcCount and slowFrameCount together drive the slow-frame collection step in
     * processFrame.
     */
    protected long lastGcTime;
    protected boolean repaintRequested;
    protected boolean paused;
    protected int gcCount;
    protected int slowFrameCount;

    protected TaskQueue() {
    }

    /**
     * Draws tasks bottom to top and skips those in state 0 or 4. An exception ends the loop
     * silently, but redrawNeeded is still cleared.
     */
    public final void render(Canvas g) {
        try {
            for (int i = 0; i < tasks.size; ++i) {
                Task task = (Task) tasks.elements[i];
                // Example: with three tasks and redrawNeeded false, only index 2 is drawn.
                if (redrawNeeded || i == tasks.size - 1) {
                    try {
                        runningTask = task;
                        if ((task.state != 0) && (task.state != 4)) {
                            task.render(g);
                        }
                    } finally {
                        runningTask = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        redrawNeeded = false;
    }

    /**
     * Moves the task to the top and marks every other task finished. Example: [A,B,C] with
     * removeTask(A) gives [B,C,A] with B and C in state 4, and later frames remove C, then B. The
     * task keeps its own state because it is out of the list while the others are marked. A task
     * not in the list goes through pushTask after the others are marked.
     */
    public final boolean removeTask(Task task) {
        if (!stopped) {
            int index = tasks.indexOf(task);
            if (index != -1) {
                tasks.removeAt(index);
            }
            for (int i = 0; i < tasks.size; ++i) {
                Task t = (Task) tasks.elements[i];
                t.state = 4;
            }
            if (index == -1) {
                pushTask(null, task);
            } else {
                tasks.add(task);
                UiManager.getInstance().setTitles(task.titleText, task.subtitleText);
            }
        }
        return true;
    }

    /**
     * Removing t first keeps it from appearing twice. A task new to the list starts at state 0,
     * while a moved task keeps its state. An anchor that is null, created, finished or absent puts
     * t on top; otherwise t goes right above the anchor. queue is set last, so t can push or
     * finish only after this returns.
     */
    public final boolean pushTask(Task anchor, Task t) {
        if (!stopped) {
            int i = tasks.indexOf(t);
            if (i != -1) {
                tasks.removeAt(i);
            }
            int anchorIndex = -1;
            if ((anchor == null) || (((anchor.state == 0) || (anchor.state == 4)))) {
                anchorIndex = -1;
            } else {
                anchorIndex = tasks.indexOf(anchor);
            }
            if (i == -1) {
                t.state = 0;
            }
            if (anchorIndex != -1) {
                tasks.insert(t, anchorIndex + 1);
            } else {
                tasks.add(t);
            }
            redrawNeeded = true;
            // Titles are cleared when t is alone or the bottom task is finished, then set from the
            // top task. top is never null here because t was just added.
            if ((tasks.size == 1) || (((Task) tasks.elements[0]).state == 4)) {
                UiManager.getInstance().setTitles("", "");
            }
            Task task = top();
            UiManager.getInstance().setTitles(task.titleText, task.subtitleText);
            t.queue = this;
        }
        return true;
    }

    public final Task getTask(int index) {
        return (Task) tasks.elements[index];
    }

    public final Task getTaskAt(int index) {
        return getTask(index);
    }

    public final int getTaskCount() {
        return tasks.size;
    }

    /** The position of the current task, -1 when there is none. */
    public final int getTaskIndex() {
        return tasks.indexOf(getCurrentTask());
    }

    /** The task goes right above the task at index, as pushTask places it above its anchor. */
    public final boolean insertTask(int index, Task t) {
        // Any negative index means no anchor, so the task goes on top.
        return pushTask(index < 0 ? null : getTask(index), t);
    }

    /**
     * Until the top task's canResume returns true, processFrame does nothing else.
     */
    public void pause() {
        suspended = true;
        UiManager uiManager = UiManager.getInstance();
        FrameListener listener = uiManager.getFrameListener();
        if (listener != null) {
            listener.commit();
        }
        uiManager.resetKeys();
    }

    public final boolean push(Task task) {
        return pushTask(null, task);
    }

    protected void onResume() {
    }

    /**
     * Marks the task finished without removing it; null means the top task, and an empty list is a
     * no-op. With more than one task, titles go to the highest unfinished task, and if that task
     * is in state 3 it drops back to 1 so it runs again.
     */
    public final boolean popTask(Task task) {
        if (tasks.size != 0) {
            if (task == null) {
                task = (Task) tasks.peek();
            }
            task.state = 4;
            redrawNeeded = true;
            if (tasks.size > 1) {
                UiManager uiManager = UiManager.getInstance();
                for (int i = tasks.size - 1; i >= 0; --i) {
                    Task t = (Task) tasks.elements[i];
                    if (t.state != 4) {
                        uiManager.setTitles(t.titleText, t.subtitleText);
                        if (t.state == 3) {
                            t.state = 1;
                        }
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Called before each drawn frame; input is read only while firstRun is true, then time and
     * input are updated.
     */
    protected void onExit() {
        UiManager uiManager = UiManager.getInstance();
        if (firstRun) {
            uiManager.readInput();
        }
        firstRun = true;
        UiManager.updateTime();
        uiManager.updateInput();
    }

    /**
     * True for every state except 4.
     */
    public static boolean isActiveTask(Task task) {
        return task.state != 4;
    }

    public final boolean handleBack() {
        return popTask(null);
    }

    /**
     * Returns true when the whole drawing path completes or the list is empty or exiting. It
     * returns false after a removal, an initialisation, a task-run step, or while suspended.
     */
    public final boolean processFrame() throws IOException, InterruptedException {
        boolean ret = false;
        UiManager uiManager = UiManager.getInstance();
        IApplication application = IApplication.getInstance();
        if (tasks.size == 0) {
            return true;
        }
        if (application.isExitRequested()) {
            tasks.clear();
            return true;
        }
        ScreenLock lock = ScreenLock.getInstance();
        KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService("keyguard");
        boolean keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();

        // While the keyguard is up or the screen is off, each call sleeps 100 ms and does nothing
        // else.
        if (keyguardLocked || !application.isScreenOn()) {
            lock.onInactive();
            IApplication.sleep(100);
            return true;
        }
        if (!application.hasWindowFocus()) {
            IApplication.sleep(100);
            return true;
        }

        lock.onActive();
        FrameListener listener = uiManager.getFrameListener();
        if (!suspended) {

            int i;
            Task task;

            // Finished tasks are removed one per frame.
            for (i = tasks.size - 1; i >= 0; --i) {
                // Scans from the top down. isPausable runs while the task is marked running, and
                // the task is removed only if it is still in state 4 afterwards, so that callback
                // can keep it alive. Running animators are finished and keys reset before
                // returning.
                task = (Task) tasks.elements[i];
                if (task.state == 4) {
                    try {
                        runningTask = task;
                        task.isPausable();
                        if (task.state == 4) {
                            tasks.removeAt(i);
                        }
                    } finally {
                        runningTask = null;
                    }
                    if (listener != null) {
                        Vector animators = listener.getAnimators();
                        for (int j = 0; j < animators.size(); ++j) {
                            Animator animator = (Animator) animators.elementAt(j);
                            if (animator.isRunning()) {
                                animator.finish();
                            }
                        }
                    }
                    uiManager.resetKeys();
                    return ret;
                }
            }
            // New tasks are initialized one per frame.
            for (i = 0; i < tasks.size; ++i) {
                task = (Task) tasks.elements[i];
                if (task.state == 0) {
                    application.setInputEnabled(false);
                    try {
                        runningTask = task;
                        // update runs with input disabled. The task moves to state 1 only if
                        // update returns true and left the state at 0; otherwise it is retried on
                        // the next frame.
                        if (task.update() && (task.state == 0)) {
                            task.state = 1;
                        }
                    } finally {
                        application.setInputEnabled(true);
                        runningTask = null;
                    }
                    if (listener != null) {
                        Vector animators = listener.getAnimators();
                        for (int j = 0; j < animators.size(); ++j) {
                            Animator animator = (Animator) animators.elementAt(j);
                            if (animator.isRunning()) {
                                animator.finish();
                            }
                        }
                    }
                    uiManager.resetKeys();
                    return ret;
                }
            }
            if (activeTask != null) {
                if ((thread == null) && (activeTask != null)) {
                    try {
                        activeTask.isPausable();
                    } catch (Exception ignored) {
                    }
                }
                activeTask = null;
                if (activeTask != null) {
                    try {
                        activeTask.update();
                    } catch (Exception ignored) {
                    }
                }
            }
            if (application.isExitRequested()) {
                tasks.clear();
                return true;
            }
            // The dialog is shown once per request. Result 4 sets stopped, which turns pushTask
            // and removeTask into no-ops, and marks every task finished.
            if (welcomeRequested) {
                final MessageDialog messageDialog = new MessageDialog(3, "\u786e\u8ba4");
                messageDialog.setMessage("welcome");
                final int rc = messageDialog.show();
                welcomeRequested = false;
                if (rc == 4) {
                    stopped = true;
                    clearTasks();
                    return true;
                }
            }
            if (listener != null) {
                listener.flush();
            }
            if (listener != null) {
                listener.update();
            }
            if (listener != null) {
                listener.flush();
            }
            // Cycle for the top task: state 1 calls onResume and becomes 2; runFrame returning
            // true with the state still 2 gives 3 and returns false. The next frame finds state 3,
            // falls through to drawing, and the step near the end sets it back to 1. So run frames
            // and drawn frames alternate.
            if (!paused) {

                for (i = 0; i < tasks.size - 1; ++i) {
                    ((Task) tasks.elements[i]).idleCount = 0;
                }
                task = (Task) tasks.peek();
                if (task.state == 1) {
                    onResume();
                    task.state = 2;
                }
                if (task.state == 2) {
                    try {
                        runningTask = task;
                        if (task.runFrame() && (task.state == 2)) {
                            task.state = 3;
                        }
                    } finally {
                        runningTask = null;
                    }
                    ++task.idleCount;
                    return ret;
                }
            }
            onExit();
            if (listener != null) {
                listener.flush();
            }
            if (listener != null) {
                listener.commit();
            }
            // skipFrame suppresses drawing for one frame and is cleared below.
            if (!skipFrame) {
                if (listener != null) {
                    listener.prepare();
                }
                long frameStart = System.currentTimeMillis();
                Canvas graphics = uiManager.getGraphics();
                if (graphics != null) {
                    // A pending repaint request turns into a full redraw for this frame only.
                    if (repaintRequested) {
                        redrawNeeded = true;
                        repaintRequested = false;
                    }
                    if (listener != null) {
                        listener.drawBackground(graphics);
                    }
                    if (listener != null) {
                        listener.drawContent(graphics);
                    }
                    // The pending task is drawn between the content and overlay layers.
                    if (pendingTask != null) {
                        renderPending(graphics);
                    }
                    if (listener != null) {
                        listener.drawOverlay(graphics);
                    }
                    if (listener != null) {
                        listener.drawForeground(graphics);
                    }
                    uiManager.flushGraphics();
                    long frameEnd = System.currentTimeMillis();
                    long frameDuration = frameEnd - frameStart;
                    // Worked numbers: a frame under 100 ms resets gcCount. Slow frames (100 ms or
                    // more) are counted only once 4000 ms have passed since the last collection,
                    // or 60000 ms after two collections with no fast frame between. Three such
                    // frames trigger the cache cycle and System.gc; for example, three 120 ms
                    // frames in a row collect on the third.
                    if (frameDuration < 100L) {
                        gcCount = 0;
                    }
                    // After repeated slow frames, drop the drawing cache and collect garbage.
                    long gcInterval = 4000L;
                    if (gcCount >= 2) {
                        gcInterval = 60000L;
                    }
                    if (frameEnd - lastGcTime > gcInterval) {
                        if (frameDuration >= 100L) {
                            ++slowFrameCount;
                            if (slowFrameCount >= 3) {
                                try {
                                    uiManager.setDrawingCacheEnabled(false);
                                    uiManager.setDrawingCacheEnabled(true);
                                    uiManager.buildDrawingCache();
                                    uiManager.destroyDrawingCache();
                                    uiManager.setDrawingCacheEnabled(false);
                                    System.gc();
                                    Thread.sleep(50L);
                                    Thread.yield();
                                } catch (Exception ignored) {
                                }
                                lastGcTime = frameEnd;
                                ++gcCount;
                                slowFrameCount = 0;
                            }
                        } else {
                            slowFrameCount = 0;
                        }
                    }
                }
            }
            // Puts the top task back to state 1, so the next frame runs it again.
            task = (Task) tasks.peek();
            if ((task.state != 0) && (task.state != 4)) {
                task.state = 1;
            }
            skipFrame = false;
            if (application.isExitRequested()) {
                tasks.clear();
            }
            if (listener != null) {
                listener.flush();
            }
            return true;
        }
        // Suspended path: the queue stays suspended until canResume returns true, and returns
        // false either way.
        Task task = (Task) tasks.peek();
        try {
            runningTask = task;
            if (task.canResume()) {
                suspended = false;
            }
        } finally {
            runningTask = null;
        }
        return ret;
    }

    public final void requestRedraw() {
        redrawNeeded = true;
    }

    public final int size() {
        return tasks.size;
    }

    public final Task top() {
        return tasks.size == 0 ? null : (Task) tasks.peek();
    }

    /**
     * Only marks tasks finished; processFrame removes them one per frame.
     */
    public final boolean clearTasks() {
        for (int i = 0; i < tasks.size; ++i) {
            Task t = (Task) tasks.elements[i];
            t.state = 4;
        }
        return true;
    }

    /**
     * Inside a task callback this is that task; otherwise it is the top task, or null when the
     * list is empty.
     */
    public final Task getCurrentTask() {
        return runningTask == null ? top() : runningTask;
    }

    public final void requestWelcome() {
        welcomeRequested = true;
    }

    public final boolean isWelcomeRequested() {
        return welcomeRequested;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void requestRepaint() {
        repaintRequested = true;
    }

    /**
     * Redraws activeTask and any pending task every 50 ms, swallowing exceptions, until activeTask
     * becomes null. It then calls isPausable on the task captured at the start and clears thread;
     * processFrame calls isPausable itself only while thread is null.
     */
    @Override
    public void run() {
        Task currentTask = activeTask;
        while (activeTask != null) {
            try {
                UiManager uiManager = UiManager.getInstance();
                Canvas graphics = uiManager.getGraphics();
                activeTask.render(graphics);
                if (pendingTask != null) {
                    renderPending(graphics);
                }
                uiManager.flushGraphics();
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
        if (currentTask != null) {
            try {
                currentTask.isPausable();
            } catch (Exception ignored) {
            }
        }
        thread = null;
    }

    /**
     * Origin and clip are reset so the pending task draws in full-screen coordinates; its
     * exceptions are swallowed.
     */
    private void renderPending(Canvas g) {
        g.setOrigin(0, 0);
        g.resetClip();
        try {
            pendingTask.render(g);
        } catch (Exception ignored) {
        }
    }

}
