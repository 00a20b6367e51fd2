/*
 * When run, shows the screen's current statusMessage as a short toast in its application context.
 */
package app.core;

import android.widget.Toast;

final class ShortToastNotice implements Runnable {

	final MainScreen screen;

	ShortToastNotice(MainScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		Toast.makeText(screen.application, screen.statusMessage, Toast.LENGTH_SHORT).show();
	}
}
