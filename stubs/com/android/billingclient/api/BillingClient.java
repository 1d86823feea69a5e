// Stand-in for Google Play Billing's BillingClient, cut to the one purchase the app makes. There
// is no store here: a purchase answers unpaid (ITEM_UNAVAILABLE) unless a test has called
// answerPaidForTest(true). The answer reaches the listener on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;

    private static volatile boolean answerPaid = false;

    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: whether later purchases answer paid. No key or setting of the app sets it.
     */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * Answers OK with the product bought when paid, else ITEM_UNAVAILABLE with nothing bought.
     */
    public void launchBillingFlow(Activity activity, final String productId) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> bought = paid ? Collections.singletonList(productId) : Collections.<String>emptyList();
                listener.onPurchasesUpdated(paid ? OK : ITEM_UNAVAILABLE, bought);
            }
        });
    }
}
