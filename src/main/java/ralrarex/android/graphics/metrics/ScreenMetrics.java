package ralrarex.android.graphics.metrics;

import android.content.res.Resources;

public final class ScreenMetrics {

	// Density-independent units to device pixels.
	public static float scale(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
