package net.pelratra.android.apart_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.model.Building;
import app.model.Building2;
import app.screen.FrameTimer;
import app.screen.GameScreen2;
import app.screen.TitleScreen;
import app.unit.SaveRecord;
import ralrarex.android.ui.UiManager;

// The save runs second, on the contest the first test entered and won.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContestTest {
    // Month, day and time at once; set again if a running tick wrote over them.
    private static void setDate(Game game, int month, int day, int seconds) throws InterruptedException {
        while (game.state.values[1] != month || game.state.values[2] != day || game.state.values[3] < seconds) {
            game.state.values[1] = month;
            game.state.values[2] = day;
            game.state.values[3] = seconds;
            Thread.sleep(20);
        }
    }

    // The command over the map: its number and text.
    private static String command() throws Exception {
        MainTest.waitFor(4);
        GameScreen2 top = (GameScreen2) FrameTimer.getInstance().top();
        java.lang.reflect.Field lines = GameScreen2.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return top.value + " " + Arrays.asList((String[]) lines.get(top));
    }

    @Test
    public void aContestOpensIsEnteredAndAnnouncedWithItsReward() throws Exception {
        MainTest.startNewGame();
        Game game = Game.getInstance();
        Building2 contest = game.buildings2[0];
        // 20:00 opens a contest whose condition holds
        setDate(game, 0, 0, 71900);
        for (int i = 0; i < 50 && contest.state != 1; i++) {
            MainTest.waitForFrames();
        }
        assertEquals(1, contest.state);
        // month 2, 12:00: Command 58 offers it, and its first button enters it
        setDate(game, 2, 0, 43100);
        assertTrue(command().startsWith("58 "));
        MainTest.press(UiManager.KEY_SELECT);
        assertEquals(2, contest.state);
        // month 3, 12:00 of its second day: Command 69 announces its rank and pays its reward
        long funds = game.getFunds();
        setDate(game, 3, 1, 43100);
        String text = command();
        assertTrue(text, text.startsWith("69 ") && text.contains("房租 第1名") && text.contains("奖金5万"));
        assertEquals(funds + 5, game.getFunds());
        MainTest.press(UiManager.KEY_SELECT);
        assertEquals(1, contest.result);
    }

    @Test
    public void aContinuedSaveKeepsTheTablesAndANewGameStartsFromTheirRows() throws Exception {
        Game game = Game.getInstance();
        Building2 contest = game.buildings2[0];
        contest.notifyUser();
        game.petTable[0].setState(1);
        // a job's practice, the research points and a record waiting for 23:00 are kept too
        Building job = game.buildings[0];
        job.exp = 3;
        job.level = 2;
        game.addResearch(4);
        SaveRecord waiting = new SaveRecord();
        waiting.hour = 23;
        waiting.delay = 2;
        game.scheduled.addElement(waiting);
        game.save(false);
        FrameTimer.getInstance().removeTask(new TitleScreen());
        MainTest.waitFor(1);
        game.newGame(1);
        assertEquals(0, contest.state);
        assertFalse(game.petTable[0].unlocked);
        assertEquals(0, job.exp);
        assertEquals(1, job.level);
        assertEquals(0, game.resourceTotals[5]);
        RoomsTest.pickTitleRow(2);
        assertEquals(2, contest.state);
        assertEquals(1, contest.result);
        assertTrue(game.petTable[0].unlocked);
        assertEquals(3, job.exp);
        assertEquals(2, job.level);
        assertEquals(4, game.resourceTotals[5]);
        SaveRecord kept = (SaveRecord) game.scheduled.elementAt(0);
        assertEquals(23, kept.hour);
        assertEquals(2, kept.delay);
    }
}
