/*
 * Picks the AdService implementation for a given provider type.
 */
package com.pelsalio.sharp_remote.service.ads;

import android.content.Context;

public class AdServiceFactory {

    public AdService getAdService(ServiceType serviceType, Context context) {
        switch (serviceType) {
            case ADMOB:
                return new AdmobService(context);
            // Every type, including ADMOB, yields AdmobService; a null type throws
            // NullPointerException at the switch.
            default:
                return new AdmobService(context);
        }
    }

}
