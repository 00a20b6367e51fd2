/*
 * When run, shows the screen's current statusMessage as a long toast in its application context.
 */
package app.core;

import android.widget.Toast;

final class LongToastMessage implements Runnable {

	final MainScreen screen;

	LongToastMessage(MainScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		Toast.makeText(screen.application, screen.statusMessage, Toast.LENGTH_LONG).show();
	}
}
