// Stand-in for outside code that can't be had: the obfuscated AdMob SDK's ad size
// (com.google.ads.g_2). Only the banner size b (320x50 dp) is used.
package com.google.ads;

public final class g_2 {
    public static final g_2 b = new g_2(320, 50);

    public final int widthDp;
    public final int heightDp;

    private g_2(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
