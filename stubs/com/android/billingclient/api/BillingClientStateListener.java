// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api),
// in the form the app implements.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
