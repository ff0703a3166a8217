// Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api), in
// the form the app implements.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
