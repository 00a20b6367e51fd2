// Stand-in for outside code that can't be had: the obfuscated AdMob SDK's ad listener interface
// (com.google.ads.c_2). It has no methods; AdBannerView implements it.
package com.google.ads;

public interface c_2 {
}
