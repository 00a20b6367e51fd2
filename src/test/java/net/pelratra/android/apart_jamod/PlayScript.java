package net.pelratra.android.apart_jamod;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ralrarex.android.ui.UiManager;
import server.StandInServer;

/**
 * The start command's host: runs Main under Robolectric with the stand-in server behind the proxy
 * setting, keeps the main looper and the game thread running, and plays the script named by
 * -Dplay.script, one input a line: tap X Y [MS], drag X1 Y1 X2 Y2, key NAME [MS], text STRING, wait MS,
 * shot FILE.png. X and Y are the view's pixels. While a dialog is open, key SELECT or SOFT1
 * presses its first button and SOFT2 its last; text types into its field and confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayScript {
    /**
     * Set by play before the script runs; key and shot read it, so they need play's setup first.
     */
    private UiManager view;

    // An installed package is signed; AppConfig builds the user-id URL from the certificate.
    static void signPackage() {
        // Puts one signature, built from a short hex string, on the app's own package info; the
        // tests call this before building Main.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature("3082")};
    }

    @Test
    public void play() throws Exception {
        // Port 0 lets the server take a free port; getPort reports it, and the proxy properties
        // route the JVM's HTTP connections to it.
        StandInServer server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        signPackage();
        // setup drives the activity through create, start and resume and makes it visible; the
        // focus change then gives its window focus.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        controller.windowFocusChanged(true);
        view = UiManager.getInstance();
        List<String> lines = Files.readAllLines(new File(System.getProperty("play.script")).toPath());
        for (String line : lines) {
            // The limit of 2 keeps the rest whole, so text keeps its inner spaces; "tap 160 50
            // 200" gives w = ["tap", "160 50 200"] and a = ["160", "50", "200"]. A blank line has
            // w[0] = "" and falls to default.
            String[] w = line.trim().split(" ", 2);
            String[] a = w.length > 1 ? w[1].trim().split("\\s+") : new String[0];
            switch (w[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, num(a[0]), num(a[1]));
                    // The press is held 50 ms between down and up unless a third number is given.
                    idle(a.length > 2 ? num(a[2]) : 50);
                    touch(MotionEvent.ACTION_UP, num(a[0]), num(a[1]));
                    break;
                case "drag":
                    touch(MotionEvent.ACTION_DOWN, num(a[0]), num(a[1]));
                    for (int i = 1; i <= 10; i++) {
                        idle(30);
                        // Ten moves 30 ms apart, each interpolated with integer division: for drag
                        // 100 100 180 140, step 5 goes to (100 + 80 * 5 / 10, 100 + 40 * 5 / 10) =
                        // (140, 120), and step 10 reaches the end point.
                        touch(MotionEvent.ACTION_MOVE, num(a[0]) + (num(a[2]) - num(a[0])) * i / 10,
                                num(a[1]) + (num(a[3]) - num(a[1])) * i / 10);
                    }
                    touch(MotionEvent.ACTION_UP, num(a[2]), num(a[3]));
                    break;
                case "key":
                    key(a[0], a.length > 1 ? num(a[1]) : 100);
                    break;
                case "text":
                    // Uses the untrimmed rest of the line, so the text keeps its inner spaces.
                    type(w.length > 1 ? w[1] : "");
                    break;
                case "wait":
                    idle(num(a[0]));
                    break;
                case "shot":
                    idle(100);
                    System.out.println("shot " + a[0] + ": " + view.writeScreenshot(new File(a[0])));
                    break;
                // Unknown words, and blank lines, are skipped without a message.
                default:
                    break;
            }
            idle(100);
        }
        server.stop();
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    // Runs the main looper's work for about ms milliseconds of real time.
    private static void idle(int ms) throws InterruptedException {
        // The do-while runs at least once, so idle(0) still idles the looper once and sleeps 10
        // ms.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void touch(int action, int x, int y) {
        // Down time and event time are both now, with meta state 0, so each move or up carries its
        // own down time.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        UiManager.getInstance().dispatchTouchEvent(e);
        // The event goes back to the pool once dispatch returns.
        e.recycle();
    }

    private void key(String name, int ms) throws InterruptedException {
        // The latest dialog may already be closed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // SOFT2 clicks the negative button and every other name the positive one, falling back
            // to positive when the negative is missing or hidden; the hold time is ignored here.
            int which = name.equals("SOFT2") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
            View button = ((AlertDialog) dialog).getButton(which);
            if (button == null || button.getVisibility() != View.VISIBLE) {
                button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            }
            button.performClick();
            return;
        }
        int code;
        switch (name) {
            case "LEFT": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "UP": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "RIGHT": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "DOWN": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "SELECT": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "SOFT1": code = KeyEvent.KEYCODE_SOFT_LEFT; break;
            case "SOFT2": code = KeyEvent.KEYCODE_SOFT_RIGHT; break;
            // Digits map onto the consecutive key codes, so "5" gives KEYCODE_0 + 5 = KEYCODE_5;
            // any other name throws NumberFormatException.
            default: code = KeyEvent.KEYCODE_0 + num(name); break;
        }
        // Down, then ms of idling, then up, so the game sees the key held across its frames.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(ms);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without any dialog, or without a text field in the latest one, the line prints a message
        // and does nothing.
        EditText field = dialog == null ? null : find(dialog.getWindow().getDecorView());
        if (field == null) {
            System.out.println("text: no open text field");
            return;
        }
        field.setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order; returns the first EditText met, or null when there is
     * none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
