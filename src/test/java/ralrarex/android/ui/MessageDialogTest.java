/*
 * Runs MessageDialog.show on a thread of its own that stands for the game thread, while the test
 * thread plays the UI thread. It idles the main Looper until the AlertDialog appears, checks that
 * show has not returned, clicks the positive button, and reads the value show returned. It then
 * calls show from the UI thread itself and expects an answer without waiting.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.layout.TouchTest;

/** MessageDialog.show blocks the calling (game) thread until a button on the UI thread answers. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void showBlocksTheGameThreadUntilYesIsPressed() throws Exception {
        // A running TestApp activity is set up first; finally shuts it down even when an assert
        // fails.
        ActivityController<TouchTest.TestApp> c = Robolectric.buildActivity(TouchTest.TestApp.class).setup();
        try {
            // -1 means show has not returned yet, which is checked while the dialog is still open.
            final AtomicInteger result = new AtomicInteger(-1);
            final MessageDialog dialog = new MessageDialog(3, "title");
            dialog.setMessage("first");
            dialog.addMessage("second");
            // addMessage appends to the earlier text on a new line.
            assertEquals("first\nsecond", dialog.getMessage());
            Thread game = new Thread(new Runnable() {
                @Override
                public void run() {
                    result.set(dialog.show());
                }
            });
            game.start();
            AlertDialog shown = null;
            // Up to 200 tries 10 ms apart, about two seconds, idling the main Looper each time so
            // the dialog the game thread asked for actually gets shown.
            for (int i = 0; i < 200 && shown == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                shown = (AlertDialog) ShadowDialog.getLatestDialog();
                Thread.sleep(10);
            }
            assertNotNull("dialog shown on the UI thread", shown);
            assertTrue(game.isAlive());
            assertEquals(-1, result.get());
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the button handler runs on the UI thread
            // Bounded wait: if show never returns, the next assert fails instead of the test
            // hanging.
            game.join(2000);
            assertEquals(MessageDialog.BUTTON_YES, result.get());
            // On the UI thread it cannot block: the default answer comes back at once.
            assertEquals(MessageDialog.BUTTON_OK, new MessageDialog(0, "t").show());
        } finally {
            c.get().requestExit();
            c.pause().stop().destroy();
        }
    }
}
