// Stand-in for Google Mobile Ads' AdListener: load callbacks, empty by default.
package com.google.android.gms.ads;

/**
 * Has only two of the library's callbacks, which also include onAdOpened, onAdClosed, onAdClicked
 * and onAdImpression.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
