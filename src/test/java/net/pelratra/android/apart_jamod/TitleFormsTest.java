package net.pelratra.android.apart_jamod;

import static net.pelratra.android.apart_jamod.MainTest.press;
import static net.pelratra.android.apart_jamod.MainTest.waitFor;
import static net.pelratra.android.apart_jamod.MainTest.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.core.Game;
import app.screen.FrameTimer;
import ralrarex.android.ui.UiManager;
import server.StandInServer;

/** The title's ranking and save transfer, with the stand-in server, as a new user finds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleFormsTest {
    private StandInServer server;

    // A new user registers a nickname and reaches the title.
    static StandInServer startOnTheTitle() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        PlayScript.signPackage();
        Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        waitFor(7);
        press(UiManager.KEY_SELECT);
        PlayScript.type("Tester");
        press(UiManager.KEY_DOWN);
        press(UiManager.KEY_SELECT);
        waitFor(1);
        return server;
    }

    @Before
    public void start() throws Exception {
        // the other test's game in this JVM ends first
        new InviteAndBannerTest().endTheRunningGame();
        server = startOnTheTitle();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void backFromTheRankingKeepsTheGameRunningAndItsListLoads() throws Exception {
        // the title's ranking row, above its last
        press(UiManager.KEY_UP);
        press(UiManager.KEY_UP);
        press(UiManager.KEY_SELECT);
        waitFor(3);
        // its second row, the list, asks for a period (select held for some frames stops there),
        // and select loads the first (today)
        press(UiManager.KEY_DOWN);
        press(UiManager.KEY_SELECT);
        assertEquals("RankForm:1", FrameTimer.getInstance().top().toString());
        press(UiManager.KEY_SELECT);
        for (int i = 0; i < 50 && !FrameTimer.getInstance().top().toString().equals("RankForm:2"); i++)
            waitForFrames();
        assertEquals("RankForm:2", FrameTimer.getInstance().top().toString());
        // back to the periods, the ranking's menu and the title, whose frames go on
        for (int i = 0; i < 3; i++)
            press(UiManager.KEY_SOFT2);
        waitFor(1);
        int frame = FrameTimer.getInstance().frameCount;
        waitForFrames();
        assertTrue(FrameTimer.getInstance().frameCount > frame);
    }

    @Test
    public void aReceiveAfterASendBringsTheSaveBack() throws Exception {
        Game game = Game.getInstance();
        game.newGame(1);
        game.save(false);
        int date = game.profile.values[6];
        // all data sent (up round to the last row, the receive, and the send above it), then the
        // profile, whose summaries of the saves the title lists, is lost
        openSaveTransfer();
        press(UiManager.KEY_UP);
        press(UiManager.KEY_UP);
        press(UiManager.KEY_SELECT);
        press(UiManager.KEY_SELECT);
        answerDialog();
        waitFor(1);
        game.loadDefaults();
        game.save();
        assertEquals(-1, game.profile.values[6]);
        openSaveTransfer();
        press(UiManager.KEY_UP);
        press(UiManager.KEY_SELECT);
        press(UiManager.KEY_SELECT);
        answerDialog();
        waitFor(1);
        assertEquals(date, game.profile.values[6]);
    }

    // A press held over five seconds on the left soft key (the site key) of the title.
    private static void openSaveTransfer() throws Exception {
        PlayScript.touch(MotionEvent.ACTION_DOWN, 40, 342);
        for (int i = 0; i < 26; i++)
            waitForFrames();
        PlayScript.touch(MotionEvent.ACTION_UP, 40, 342);
        waitFor(3);
    }

    // Presses the first button of the dialog that shows (the nickname's has closed).
    private static void answerDialog() throws Exception {
        for (int i = 0; i < 100 && !ShadowDialog.getLatestDialog().isShowing(); i++)
            waitForFrames();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
