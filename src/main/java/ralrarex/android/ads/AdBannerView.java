/*
 * A banner view that keeps the most recently built banner in a static field, reports a cached
 * banner height for layout, and on every measure pass sets that banner's visibility from the
 * screen shape, the ads setting and the visible flag.
 */
package ralrarex.android.ads;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.ads.c_2;
import com.google.ads.d_2;
import com.google.ads.g_2;
import com.google.ads.h_2;

import ralrarex.app.config.AppConfig;
import ralrarex.android.ui.IApplication;

public final class AdBannerView
        extends h_2
        implements c_2 {

    /**
     * Overwritten by each constructor, so getInstance returns the last banner built, or null
     * before any.
     */
    private static AdBannerView instance;

    private static String adUnitId = "YOUR_AD_UNIT_ID";

    /**
     * -1 means not yet computed; getHeightPx fills it on its first call while ads are enabled.
     */
    private static int heightPx = -1;

    /**
     * Read on every measure pass, so a change takes effect at the next onMeasure.
     */
    public static boolean visible = false;

    public AdBannerView(Activity activity) {
        super(activity, g_2.b, adUnitId);
        a(this);
        instance = this;
        // When Build.MODEL is IS01, the constructor skips the same call that addAdRequest also
        // guards.
        if (!Build.MODEL.equals("IS01")) {
            a(new d_2());
        }
    }

    public static AdBannerView getInstance() {
        return instance;
    }

    // Banner height in pixels (52dp), or 0 when ads are disabled.
    public static int getHeightPx() {
        if (!AppConfig.adsEnabled) {
            return 0;
        }
        if (heightPx == -1) {
            Display display = ((WindowManager) IApplication.getInstance().getSystemService("window"))
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The cast truncates: density 1.5 gives 78 px, density 0.75 gives 39 px.
            heightPx = (int) (52.0F * metrics.density);
        }
        return heightPx;
    }

    public final void addAdRequest() {
        if (!Build.MODEL.equals("IS01")) {
            a(new d_2());
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        IApplication app = IApplication.getInstance();
        int displayWidth = app.getDisplayWidth();
        int displayHeight = app.getDisplayHeight();
        // Visibility is set on the static instance, which may be a different banner from this one
        // if another was built later.
        AdBannerView adView = instance;
        if ((adView != null)) {

            // Shown only in portrait, with ads enabled and the banner requested.
            if ((displayHeight <= displayWidth) || !AppConfig.adsEnabled) {
                // A square display (height equal to width) is hidden as well.
                adView.setVisibility(INVISIBLE);
            } else {
                if (visible) {
                    adView.setVisibility(VISIBLE);
                } else {
                    adView.setVisibility(INVISIBLE);
                }
            }
        }
    }

}
