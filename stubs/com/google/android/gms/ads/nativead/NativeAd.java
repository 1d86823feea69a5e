// Stand-in for Google Mobile Ads' NativeAd: a placeholder ad with no content.
package com.google.android.gms.ads.nativead;

/**
 * Declares none of the real class's content getters, such as getHeadline.
 */
public abstract class NativeAd {

    /** Frees the ad; the placeholder holds nothing. */
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
