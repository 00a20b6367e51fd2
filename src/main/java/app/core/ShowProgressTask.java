/*
 * When run, adds an ad request to the shared AdBannerView instance and then sets its visibility to
 * 0.
 */
package app.core;

import ralrarex.android.ads.AdBannerView;

final class ShowProgressTask implements Runnable {

	final StatusOverlay overlay;

	ShowProgressTask(StatusOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void run() {

		AdBannerView.getInstance().addAdRequest();
		AdBannerView.getInstance().setVisibility(0);
	}
}
