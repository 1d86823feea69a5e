/*
 * Implements the ad service with Google Mobile Ads, covering banner, native and interstitial ads
 * behind an ads-free flag. Native ads load through a single AdLoader. The newest ad is kept in
 * mNativeAd and drawn into the TemplateView last given to showNativeAd, either at once or when a
 * load finishes later. Interstitials need createInterstitialAd first to store the unit id. A shown
 * ad is cleared by its callback, and dismissing it starts a fresh load.
 */
package com.pelsalio.sharp_remote.service.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.pelsalio.sharp_remote.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Random;

public class AdmobService implements AdService {

    private AdView adView;
    private Context context;

    private NativeAd mNativeAd;
    private AdLoader nativeAdLoader;
    private boolean nativeAdLoaded = false;
    private LinearLayout nativeAdContainer;

    private String interstitialAdId;
    private InterstitialAd mInterstitialAd;

    /**
     * Starts at 0, so the first interstitial needs navNum of at least 2.
     */
    private int showedInterstitialOnNavNum = 0;
    private final Random rand = new Random();

    private TemplateView templateView;
    /**
     * Kept so a native ad that arrives after showNativeAd does not make a hidden container
     * visible.
     */
    private boolean adsFreeNative;

    /**
     * Also set true in ads-free mode, where nothing is actually shown.
     */
    private boolean isInterstitialDisplayed = false;

    public AdmobService(Context context) {
        this.context = context;
    }

    @Override
    public void start(boolean adsFree) {
        // Ads-free mode skips SDK initialization entirely; the completion listener ignores the
        // status.
        if (adsFree)
            return;
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /* Banner */

    @Override
    public void createAndLoadBannerAd(AdView adView, boolean adsFree) {
        // The view is hidden and not stored, so nothing is requested for it.
        if (adsFree) {
            adView.setVisibility(View.GONE);
            return;
        }
        this.adView = adView;
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }

    /* Native */

    @Override
    public void createAndLoadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(context,
                context.getResources().getString(R.string.ad_unit_id_native_drawer));
        nativeAdLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // A later ad replaces the earlier one, which is destroyed.
                if (mNativeAd != null) {
                    mNativeAd.destroy();
                }
                mNativeAd = nativeAd;
                nativeAdLoaded = true;
                // templateView is set only by showNativeAd, which sets nativeAdContainer at the
                // same time, so the container is non-null here.
                if(templateView != null) {
                    setNativeAdOnTemplateView(templateView);
                    if(!adsFreeNative)
                        nativeAdContainer.setVisibility(View.VISIBLE);
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Only the flag is cleared; the next showNativeAd call retries the load.
                nativeAdLoaded = false;
            }
        }).build();
        loadNativeAd();
    }

    private void loadNativeAd() {
        nativeAdLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showNativeAd(LinearLayout nativeAdContainer, boolean adsFree, TemplateView templateView) {
        // Stored before the ads-free check so a later load callback still respects the flag.
        this.nativeAdContainer = nativeAdContainer;
        this.adsFreeNative = adsFree;
        this.templateView = templateView;
        if (adsFree) {
            nativeAdContainer.setVisibility(View.GONE);
            return;
        }
        // Building the loader starts a request, but the result is asynchronous, so the check below
        // still sees nativeAdLoaded false.
        if (nativeAdLoader == null) {
            createAndLoadNativeAd();
        }
        if (!nativeAdLoaded) {
            loadNativeAd();
            // Stays hidden until onNativeAdLoaded shows it.
            nativeAdContainer.setVisibility(View.GONE);
        } else {
            nativeAdContainer.setVisibility(View.VISIBLE);
            setNativeAdOnTemplateView(templateView);
        }
    }

    private void setNativeAdOnTemplateView(TemplateView templateView) {
        // Styles the call-to-action button with the app's pink color resource.
        ColorDrawable c = new ColorDrawable(context.getResources().getColor(R.color.pink_color));
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
                .withCallToActionBackgroundColor(c).build();
        templateView.setStyles(styles);
        templateView.setNativeAd(mNativeAd);
    }

    /* Interstitial */

    @Override
    public String getRemoteActivityInterstitial() {
        return context.getString(R.string.ad_unit_id_remote_activity_interstitial);
    }

    @Override
    public void createInterstitialAd(String interstitialAdId, boolean adsFree) {
        if (adsFree)
            return;
        this.interstitialAdId = interstitialAdId;
        loadInterstitialAd();
    }

    /**
     * Dismissal triggers a fresh load, while showing or failing to show clears the reference so
     * the same ad is not offered again.
     */
    private void setInterstitialCallback() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                mInterstitialAd = null;
            }
        });
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Uses the unit id stored by createInterstitialAd. The result arrives asynchronously, and
        // a success attaches the full-screen callbacks.
        InterstitialAd.load(context, interstitialAdId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        setInterstitialCallback();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    public void loadAndShowInterstitial(int chance, int navNum, boolean adsFree, Activity activity) {
        // Ads-free callers are told an interstitial was displayed.
        if(adsFree) {
            isInterstitialDisplayed = true;
            return;
        }
        isInterstitialDisplayed = false;
        if (mInterstitialAd != null) {
            // nextInt(100) gives 0 to 99, so the draw passes with chance percent odds: chance 30
            // passes on 70 to 99. A chance of 0 never passes, and 100 or more always does. If the
            // last show was at navNum 5, the next can come at 7 at the earliest.
            if (rand.nextInt(100) >= 100 - chance && navNum >= showedInterstitialOnNavNum + 2) {
                mInterstitialAd.show(activity);
                showedInterstitialOnNavNum = navNum;
                isInterstitialDisplayed = true;
            } else {
                // A ready ad that is not shown is replaced by a new load.
                loadInterstitialAd();
            }
        } else {
            loadInterstitialAd();
        }
    }

    @Override
    public boolean isInterstitialDisplayed() {
        return isInterstitialDisplayed;
    }
}
