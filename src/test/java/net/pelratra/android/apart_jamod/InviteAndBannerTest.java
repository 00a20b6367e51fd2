package net.pelratra.android.apart_jamod;

import static net.pelratra.android.apart_jamod.MainTest.press;
import static net.pelratra.android.apart_jamod.MainTest.tap;
import static net.pelratra.android.apart_jamod.MainTest.waitFor;
import static net.pelratra.android.apart_jamod.MainTest.waitForFrames;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.core.StatusOverlay;
import app.screen.FrameTimer;
import app.screen.Renderer;
import friends.FriendManager;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.ui.UiManager;
import ralrarex.app.config.AppConfig;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteAndBannerTest {
    // The other test's boot in this JVM leaves its game thread running the shared task queue;
    // emptied, the queue ends that thread's loop.
    @Before
    public void endTheRunningGame() throws InterruptedException {
        FrameTimer.getInstance().clearTasks();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("game"))
                t.join(5000);
    }

    @Test
    public void aTapOnTheTitlesInvitationOpensTheFriendForm() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            PlayScript.signPackage();
            Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
            // a new user registers a nickname; the boot then searches a friend and shows the title
            waitFor(7);
            press(UiManager.KEY_SELECT);
            PlayScript.type("Tester");
            press(UiManager.KEY_DOWN);
            press(UiManager.KEY_SELECT);
            waitFor(1);
            tap(160, 50);
            waitFor(7);
            Renderer form = (Renderer) FrameTimer.getInstance().top();
            assertEquals(4, form.state);
            assertEquals(FriendManager.getInstance().getSearchResult(), form.selectedFriend);
            // back on the title, its last row opens the friend list behind its first-time notes
            press(UiManager.KEY_SOFT2);
            waitFor(1);
            tap(60, 288);
            waitFor(7);
            press(UiManager.KEY_SELECT);
            assertEquals(2, ((Renderer) FrameTimer.getInstance().top()).state);
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aTapOnAHouseBannerOpensItsTarget() throws Exception {
        PlayScript.signPackage();
        Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        waitFor(1);
        // the home page banner (code 2), just put in place: the ad view is not shown (10 s after a
        // banner first shows, it takes the banner's place) and the banners switch after 20 s
        AdBannerView.getInstance().setVisibility(View.INVISIBLE);
        AdBannerView.visible = false;
        setOverlayField("bannerIndex", 2);
        setOverlayField("shownSince", 0L);
        setOverlayField("lastBannerSwitch", 0L);
        waitForFrames();
        // the banner lies under the overlay, in the ad's place at the view's bottom
        tap(160, 450);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppConfig.homeUrl, opened.getDataString());
    }

    private static void setOverlayField(String name, Object value) throws Exception {
        Field f = StatusOverlay.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
