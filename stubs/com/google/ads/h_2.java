// Stand-in for outside code that can't be had: the obfuscated AdMob SDK's banner view
// (com.google.ads.h_2). A plain, empty RelativeLayout: it requests nothing and shows nothing, so
// it never counts as visible (the game's house banners keep its place).
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class h_2 extends RelativeLayout {
    private final g_2 size;
    private final String adUnitId;
    private c_2 listener;
    private int requestCount;

    public h_2(Activity activity, g_2 size, String adUnitId) {
        super(activity);
        this.size = size;
        this.adUnitId = adUnitId;
    }

    /** Sets the ad listener; the stand-in never calls it. */
    public void a(c_2 listener) {
        this.listener = listener;
    }

    /** Takes an ad request; the stand-in only counts it and loads nothing. */
    public void a(d_2 request) {
        requestCount++;
    }

    /** No ad is loaded, so none shows: the view is invisible whatever it was set to (or gone). */
    @Override
    public int getVisibility() {
        return super.getVisibility() == GONE ? GONE : INVISIBLE;
    }

}
