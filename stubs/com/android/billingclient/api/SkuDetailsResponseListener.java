// Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient.api),
// in the form the app implements.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
