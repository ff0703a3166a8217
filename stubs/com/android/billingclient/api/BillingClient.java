// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), with the
// signatures the app calls (it mixes billing API generations). It plays the Play Store for this
// app: every product asked for exists, with its own plain prices, and nothing is ever paid: a
// purchase answers USER_CANCELED.
// testPaid is for tests only; nothing in src/main or stubs sets it. With it set, a purchase
// answers OK with a Purchase for the sku, which stays owned (queryPurchases) until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingClient {
    /** For tests only: true makes purchases succeed. */
    public static volatile boolean testPaid = false;

    /** Purchases owned and not consumed, kept for the process like Play keeps them for the account. */
    private static final List<Purchase> owned = new ArrayList<>();

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** The same codes, under the name of later billing versions (v7's code). */
    public interface BillingResponseCode {
        int OK = BillingResponse.OK;
        int USER_CANCELED = BillingResponse.USER_CANCELED;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Prices 0.99, 1.99, 2.99... EUR in the order the skus are asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> details = new ArrayList<>();
        for (int i = 0; i < params.skus.size(); i++) {
            long micros = 990_000L + i * 1_000_000L;
            String price = String.format(Locale.US, "%.2f €", micros / 1_000_000.0);
            details.add(new SkuDetails(params.skus.get(i), params.type, price, micros, "EUR"));
        }
        post(() -> l.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!testPaid) {
            post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        Purchase purchase = new Purchase(params.sku, UUID.randomUUID().toString());
        synchronized (owned) {
            owned.add(purchase);
        }
        final List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        post(() -> listener.onPurchasesUpdated(BillingResponse.OK, purchases));
        return BillingResponse.OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        consumeAsync(params.getPurchaseToken(), l);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener l) {
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(purchaseToken)) owned.remove(i--);
            }
        }
        post(() -> l.onConsumeResponse(BillingResponse.OK, purchaseToken));
    }
}
