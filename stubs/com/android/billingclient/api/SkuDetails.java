// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api): a product's
// listing as the billing stand-in answers it. The title is the first number in the sku followed
// by the sku (the app reads the amount of lifelines from the title's first word), or the sku alone.
package com.android.billingclient.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        Matcher number = Pattern.compile("[0-9]+").matcher(sku);
        return number.find() ? number.group() + " " + sku : sku;
    }
}
