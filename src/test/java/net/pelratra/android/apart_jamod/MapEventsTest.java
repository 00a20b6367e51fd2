package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.screen.FrameTimer;
import ralrarex.android.ui.UiManager;

// The ending runs last, on the map the first test opened.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEventsTest {
    // The notice of event id in the queue, or null.
    private static Object[] notice(int id) {
        Game game = Game.getInstance();
        for (int i = 0; i < game.noticeQueue.size(); i++) {
            Object[] n = (Object[]) game.noticeQueue.elementAt(i);
            if (((Integer) n[0]).intValue() == id) {
                return n;
            }
        }
        return null;
    }

    // The map this class's other test left, or a new game (Main starts once a JVM).
    private static void onTheMap() throws Exception {
        if (FrameTimer.getInstance().top() == null || FrameTimer.getInstance().top().getKind() != 2) {
            MainTest.startNewGame();
        }
    }

    @Test
    public void aStoryEventIsShownWithItsTextAndThenLeavesTheQueue() throws Exception {
        onTheMap();
        Game game = Game.getInstance();
        // 12:00 runs place.txt's due event records: their task's result shows no bare amount
        RoomsTest.setClock(game, 43100);
        for (int i = 0; i < 50 && game.state.values[3] < 43300; i++) {
            MainTest.waitForFrames();
        }
        for (int i = 0; i < game.noticeQueue.size(); i++) {
            assertTrue(!((String) ((Object[]) game.noticeQueue.elementAt(i))[1]).matches("-?[0-9]+"));
        }
        // events.txt row 300 fires once the money reaches 10,000,000.
        game.state.longs[0] = 10000000L;
        for (int i = 0; i < 50 && notice(300) == null; i++) {
            MainTest.waitForFrames();
        }
        assertEquals("剧情事件300", notice(300)[1]);
        for (int i = 0; i < 100 && notice(300) != null; i++) {
            MainTest.waitForFrames();
        }
        assertEquals(null, notice(300));
        assertEquals(2, FrameTimer.getInstance().top().getKind());
    }

    @Test
    public void theEndingShowsTheResultAndReturnsToTheTitle() throws Exception {
        onTheMap();
        Game game = Game.getInstance();
        game.state.longs[0] = 1234L;
        // The last moment of year 19: the next tick ends the game.
        game.state.values[0] = 19;
        game.state.values[1] = 3;
        game.state.values[2] = 1;
        game.state.values[3] = 86399;
        MainTest.waitFor(4);
        assertTrue(game.getBestFunds() >= 1234L);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(1);
        // A new game still opens from the title, and leaves its map to this class's other test.
        MainTest.tap(60, 58);
        MainTest.waitFor(4);
        MainTest.press(UiManager.KEY_SELECT);
        MainTest.waitFor(2);
    }
}
