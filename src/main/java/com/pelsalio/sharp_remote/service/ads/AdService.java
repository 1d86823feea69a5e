/*
 * Declares the ad operations the app calls for banner, native and interstitial ads; most of them
 * take an adsFree flag.
 */
package com.pelsalio.sharp_remote.service.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;

public interface AdService {

    void start(boolean adsFree);

    void createAndLoadBannerAd(AdView adView, boolean adsFree);

    void createAndLoadNativeAd();

    void showNativeAd(LinearLayout nativeAdContainer, boolean adsFree, TemplateView templateView);

    String getRemoteActivityInterstitial();

    void createInterstitialAd(String adId, boolean adsFree);

    /**
     * Shows an interstitial only when a random draw and the navigation gap allow it.
     */
    void loadAndShowInterstitial(int chance, int navNum, boolean adsFree, Activity activity);

    boolean isInterstitialDisplayed();

}
