/*
 * Shows a rate-the-app dialog at most once per installation. It keeps a shown flag in the app's
 * private settings preferences, so the dialog does not come back after a restart.
 */
package com.pelsalio.sharp_remote.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.Utils;

/**
 * Asks the user once to rate the app, after a number of working button presses.
 */
public class RateAppService {

    private static final String RATE_DIALOG_SHOWN_KEY = "RATE_DIALOG_SHOWN_KEY";
    private static final String STORE_URL = "market://details?id=";

    /**
     * Shows the dialog when clicks reaches threshold exactly, unless it was shown before.
     */
    public static void showRateDialogIfNeeded(final Context context, int clicks, int threshold) {
        final SharedPreferences prefs = context.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        // Exact equality means only the one call where clicks equals threshold qualifies. With
        // threshold 20, a call at 20 shows the dialog and a call at 21 does not. The stored flag
        // blocks it even if the count reaches 20 again.
        if (clicks != threshold || prefs.getBoolean(RATE_DIALOG_SHOWN_KEY, false)) {
            return;
        }
        // The flag is written before the dialog is built, so it counts as shown whichever button
        // the user presses, or if the user dismisses it.
        prefs.edit().putBoolean(RATE_DIALOG_SHOWN_KEY, true).apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_yes, (dialog, which) ->
                        context.startActivity(Utils.createExternalIntent(STORE_URL + context.getPackageName())))
                .setNegativeButton(R.string.rate_app_no, null)
                .show();
    }
}
