// Stand-in for Google Mobile Ads' InitializationStatus: the (empty) result of MobileAds.initialize.
package com.google.android.gms.ads.initialization;

/**
 * Empty in this stub, unlike the real interface, which declares getAdapterStatusMap.
 */
public interface InitializationStatus {
}
