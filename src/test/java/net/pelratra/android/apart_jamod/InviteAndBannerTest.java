package net.pelratra.android.apart_jamod;

import static net.pelratra.android.apart_jamod.MainTest.press;
import static net.pelratra.android.apart_jamod.MainTest.tap;
import static net.pelratra.android.apart_jamod.MainTest.waitFor;
import static net.pelratra.android.apart_jamod.MainTest.waitForFrames;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.Arrays;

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
import app.screen.GameScreen2;
import app.screen.Renderer;
import friends.FriendManager;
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
        // the boot searches a friend, whom the title invites
        StandInServer server = TitleFormsTest.startOnTheTitle();
        try {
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
            form = (Renderer) FrameTimer.getInstance().top();
            assertEquals(2, form.state);
            // a held key moves its choice (of five rows and the buttons) once
            press(UiManager.KEY_DOWN);
            assertEquals(1, form.getValue(0x20000, 0));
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
        // the home page banner (code 2), just put in place: the banners switch after 20 s
        setOverlayField("bannerIndex", 2);
        setOverlayField("lastBannerSwitch", 0L);
        waitForFrames();
        // the banner lies under the overlay, in the ad's place at the view's bottom
        tap(160, 450);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppConfig.homeUrl, opened.getDataString());
    }

    @Test
    public void theBannerTurnsToTheAdRemovalOneWhoseTapOpensThePurchase() throws Exception {
        Object[] banners = StatusOverlay.banners;
        try {
            // only the friend banner and the ad-removal one (set by reflection, as their type is the
            // package's own): the map's banner turns to the latter after 21 s, when the ad view has
            // been asked to show for 10 s
            setOverlayField("banners", Arrays.copyOf(banners, 2));
            PlayScript.signPackage();
            Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
            // a new game in save 1 by keys (the other test's invitation may lie over the first row)
            waitFor(1);
            press(UiManager.KEY_SELECT);
            waitFor(4);
            press(UiManager.KEY_SELECT);
            waitFor(2);
            int colour = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets()
                    .open("banner/ad_off_banner_00.png")).getPixel(160, 25);
            for (int i = 0; i < 150 && UiManager.getInstance().copyScreen().getPixel(160, 450) != colour; i++)
                waitForFrames();
            tap(160, 450);
            waitForFrames();
            assertEquals(98, ((GameScreen2) FrameTimer.getInstance().top()).value);
        } finally {
            setOverlayField("banners", banners);
        }
    }

    private static void setOverlayField(String name, Object value) throws Exception {
        Field f = StatusOverlay.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
