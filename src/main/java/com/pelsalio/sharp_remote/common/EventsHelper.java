/*
 * Logs one analytics event with one extra string parameter.
 */
package com.pelsalio.sharp_remote.common;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventsHelper {

    /**
     * Adds name=value to params and logs them under event. Nothing is logged without an analytics
     * instance.
     */
    public static void saveLogEvent(FirebaseAnalytics firebaseAnalytics, Bundle params, String event, String name, String value) {
        if (firebaseAnalytics == null) {
            return;
        }
        // The caller's Bundle is changed in place, so reusing it carries this pair into later
        // events.
        params.putString(name, value);
        firebaseAnalytics.logEvent(event, params);
    }
}
