/*
 * Exercises TaskQueue's stack operations and the numbered states a Task moves through, using
 * LogTask, which appends each call it receives to one shared list so that the order of calls
 * across several tasks can be asserted. Each test except the processFrame one uses the standalone
 * queue built fresh in setUp and sets task states by hand. The processFrame test instead uses the
 * queue of a launched activity, because that step draws into the real screen. State 0 is a new
 * task and 4 is the finished state the asserts look for.
 */
package ralrarex.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.UiManager;

/** Stack order and task states of TaskQueue with real Task subclasses (no game thread). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TaskQueueTest {

    /** A task that logs its calls; runFrame returns true (frame done). */
    static final class LogTask extends Task {
        /**
         * Prefix of every log entry, so "a" logs "a.run", "a.render" and "a.init".
         */
        final String name;
        /**
         * The test's own list, shared by every LogTask, so entries from different tasks interleave
         * in call order.
         */
        final List<String> log;

        LogTask(int id, String name, List<String> log) {
            super(id);
            this.name = name;
            this.log = log;
        }

        @Override
        public boolean runFrame() {
            log.add(name + ".run");
            return true;
        }

        @Override
        public void render(Canvas g) {
            log.add(name + ".render");
            // renderDrawsLiveTasksOnly passes null, so only the log entry is made there; with a
            // real canvas the task paints the whole 240x240 logical screen blue, which the
            // processFrame test reads back as 0xFF0000FF.
            if (g != null) {
                g.setColor(Canvas.rgb(0, 0, 255));
                g.fillRect(0, 0, 240, 240);
            }
        }

        @Override
        public boolean update() {
            // Logged as "init" because the tests treat update as a task's first step: returning
            // true lets processFrame move the task from state 0 to 1.
            log.add(name + ".init");
            return true;
        }

        @Override
        public boolean canResume() {
            return true;
        }

        @Override
        public boolean isPausable() {
            return false;
        }
    }

    private TaskQueue queue;
    private List<String> log;

    @Before
    public void setUp() {
        // A new queue and log per test keep tasks and entries from one test out of the next.
        queue = new TaskQueue();
        log = new ArrayList<String>();
    }

    private LogTask task(int id, String name) {
        return new LogTask(id, name, log);
    }

    @Test
    public void pushPutsTasksOnTopInOrderAndNewTasksStartAtStateZero() {
        LogTask a = task(1, "a");
        LogTask b = task(2, "b");
        LogTask c = task(3, "c");
        queue.push(a);
        queue.push(b);
        queue.push(c);
        assertEquals(3, queue.size());
        assertSame(a, queue.getTask(0));
        assertSame(b, queue.getTask(1));
        assertSame(c, queue.top());
        assertEquals(0, a.state);
        assertSame(queue, c.queue);
        assertSame(c, queue.getCurrentTask());
        // Static, so it is asked about the task alone; a task still at state 0 already counts as
        // active.
        assertTrue(TaskQueue.isActiveTask(a));
    }

    @Test
    public void pushTaskAboveAnAnchorInsertsRightAboveIt() {
        LogTask a = task(1, "a");
        LogTask b = task(2, "b");
        queue.push(a);
        queue.push(b);
        // The anchor must be live for pushTask to use it; the d case below shows a state-0 anchor
        // is ignored.
        a.state = 1; // a live anchor
        LogTask c = task(3, "c");
        queue.pushTask(a, c);
        assertSame(a, queue.getTask(0));
        assertSame(c, queue.getTask(1));
        assertSame(b, queue.getTask(2));
        // A new (state 0) anchor counts as absent: the task goes on top.
        LogTask d = task(4, "d");
        // b was never given a state, so it is still 0 and d goes on top instead of above b.
        queue.pushTask(b, d);
        assertSame(d, queue.top());
        // Pushing a task already queued moves it and keeps its state.
        a.state = 2;
        // The stack is a, c, b, d before this; a moves rather than being added twice, giving c, b,
        // d, a, hence the size of 4.
        queue.push(a);
        assertSame(a, queue.top());
        assertEquals(2, a.state);
        assertEquals(4, queue.size());
    }

    @Test
    public void popMarksFinishedAndTitlesComeFromTheHighestLiveTask() {
        LogTask a = task(1, "a");
        LogTask b = task(2, "b");
        queue.push(a);
        queue.push(b);
        // b at 2 is the topmost live task, so handleBack acts on it; a at 3 is below it.
        a.state = 3;
        b.state = 2;
        a.showTitle("A-left", "A-right");
        b.showTitle("B-left", "B-right");
        assertEquals("B-left", UiManager.getInstance().getLeftText());
        queue.handleBack();
        assertEquals(4, b.state);
        assertFalse(TaskQueue.isActiveTask(b));
        assertEquals(2, queue.size()); // only marked; processFrame removes it later
        assertEquals(1, a.state);      // a frame-done task runs again
        // b's titles were set last, yet once b is finished the UI shows a's again, so each task
        // keeps its own titles for the queue to re-show.
        assertEquals("A-left", UiManager.getInstance().getLeftText());
        assertEquals("A-right", UiManager.getInstance().getRightText());
    }

    @Test
    public void removeTaskFinishesAllOthersAndKeepsTheTaskOnTop() {
        LogTask a = task(1, "a");
        LogTask b = task(2, "b");
        LogTask c = task(3, "c");
        queue.push(a);
        queue.push(b);
        queue.push(c);
        b.state = 2;
        // b survives and moves to the top with its state 2 untouched; a and c are only marked 4
        // and stay in the stack.
        queue.removeTask(b);
        assertSame(b, queue.top());
        assertEquals(2, b.state);
        assertEquals(4, a.state);
        assertEquals(4, c.state);
        // A task not yet queued is pushed as new.
        LogTask d = task(4, "d");
        // d was never pushed, so it enters at state 0, and b, the previous survivor, is now
        // finished as well.
        queue.removeTask(d);
        assertSame(d, queue.top());
        assertEquals(0, d.state);
        assertEquals(4, b.state);
        // clearTasks only marks.
        queue.clearTasks();
        assertEquals(4, d.state);
        // The four entries are a, c, b and d, all marked 4 but still present.
        assertEquals(4, queue.size());
    }

    @Test
    public void finishAndPushChildGoThroughTheQueue() {
        LogTask a = task(1, "a");
        queue.push(a);
        // a is made live first; pushForm then places the child on top of the same queue.
        a.state = 1;
        LogTask child = task(2, "child");
        a.pushForm(child);
        assertSame(child, queue.top());
        child.finish();
        assertEquals(4, child.state);
        // getId gives back the id passed to the constructor.
        assertEquals(7, new LogTask(7, "x", log).getId());
        // A task outside any queue ignores finish and pushForm.
        LogTask loose = task(5, "loose");
        loose.finish();
        assertEquals(0, loose.state);
    }

    @Test
    public void processFrameStepsTasksThroughTheirStatesOneStepPerCall() throws Exception {
        // The activity is set up and given window focus, and its own TaskQueue is used, so the
        // draw step reaches the screen that copyScreen reads later.
        org.robolectric.android.controller.ActivityController<ralrarex.android.layout.TouchTest.TestApp> c =
                org.robolectric.Robolectric.buildActivity(ralrarex.android.layout.TouchTest.TestApp.class).setup().windowFocusChanged(true);
        try {
            TaskQueue q = c.get().getTaskQueue();
            LogTask a = task(1, "a");
            LogTask b = task(2, "b");
            q.push(a);
            q.push(b);
            // processFrame returns false on steps that only initialise, run or remove, and true
            // only on the step that draws. Trace: call 1 inits a (lowest first), call 2 inits b,
            // call 3 runs only the top task b (state 3), call 4 draws a then b and sets b back to
            // 1.
            assertFalse(q.processFrame()); // init a
            assertEquals(1, a.state);
            assertEquals(0, b.state);
            assertFalse(q.processFrame()); // init b
            assertEquals(1, b.state);
            assertFalse(q.processFrame()); // run the top task
            assertEquals(3, b.state);
            assertTrue(q.processFrame());  // draw, top goes back to 1
            assertEquals(1, b.state);
            // a never logs a run: only the top task runs, while every live task draws, lowest
            // first.
            assertEquals(List.of("a.init", "b.init", "b.run", "a.render", "b.render"), log);
            // What the screen shows: the tasks filled the 240x240 logical screen, which the view
            // shows scaled in its game rectangle; outside it stays black.
            android.graphics.Bitmap shot = UiManager.getInstance().copyScreen();
            // The array is used as x, y, width and height in device pixels of the game rectangle.
            int[] r = UiManager.getInstance().getGameRect();
            assertEquals(0xFF0000FF, shot.getPixel(r[0] + r[2] / 2, r[1] + r[3] / 2));
            // The bottom-right pixel inside the rectangle, showing that the scaled fill reaches
            // its edges.
            assertEquals(0xFF0000FF, shot.getPixel(r[0] + r[2] - 1, r[1] + r[3] - 1));
            // A row below the rectangle exists only when it stops short of the bitmap's bottom, so
            // the black check is conditional.
            if (r[1] + r[3] < shot.getHeight()) {
                assertEquals(0xFF000000, shot.getPixel(r[0], r[1] + r[3]));
            }
            b.finish();
            // The finished b is removed during this call, leaving a alone.
            assertFalse(q.processFrame()); // remove b
            assertEquals(1, q.size());
            assertSame(a, q.top());
        } finally {
            // In finally, so the activity is shut down even when an assert fails.
            c.get().requestExit();
            c.pause().stop().destroy();
        }
    }

    @Test
    public void renderDrawsLiveTasksOnlyAndTheFullStackOnlyWhenRedrawIsNeeded() {
        LogTask a = task(1, "a");
        LogTask b = task(2, "b");
        LogTask c = task(3, "c");
        queue.push(a);
        queue.push(b);
        queue.push(c);
        // a is live, b finished and c on top, so b must be skipped when the full stack is drawn.
        a.state = 1;
        b.state = 4;
        c.state = 3;
        // The first render after the pushes draws the full stack, minus finished tasks.
        queue.render(null);
        assertEquals(List.of("a.render", "c.render"), log);
        log.clear();
        queue.render(null); // redraw flag was cleared: only the top
        assertEquals(List.of("c.render"), log);
    }
}
