// Stand-in for Google Mobile Ads' InterstitialAd: loading always succeeds and showing only reports
// the show and dismiss callbacks; nothing is fetched or displayed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Hands the callback a new ad on the main thread.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        // Always reports onAdLoaded and ignores the ad unit id and request, unlike the real load,
        // which fetches an ad and can report onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * On the main thread, reports shown then dismissed. An ad shows only once; a second call
     * reports onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity) {
        final boolean alreadyShown = shown;
        shown = true;
        final FullScreenContentCallback callback = fullScreenContentCallback;
        // With no callback set, this returns without showing anything, while the real ad still
        // displays.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (alreadyShown) {
                    callback.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                    return;
                }
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
