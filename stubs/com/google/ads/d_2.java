// Stand-in for outside code that can't be had: the obfuscated AdMob SDK's ad request
// (com.google.ads.d_2). It carries nothing; the stand-in ad view never sends it anywhere.
package com.google.ads;

public class d_2 {
    public d_2() {
    }
}
