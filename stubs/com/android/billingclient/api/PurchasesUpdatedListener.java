// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api), in
// the form the app implements.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
