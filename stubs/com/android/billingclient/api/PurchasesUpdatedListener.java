// Stand-in for Google Play Billing's PurchasesUpdatedListener: the answer to a purchase, with the
// ids of the products bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /**
     * In the library this method receives a BillingResult and a list of Purchase objects, not an
     * int code and product ids.
     */
    void onPurchasesUpdated(int responseCode, List<String> productIds);
}
