// Part of the Google Play Billing stand-in (see BillingClient): a product the store knows, with a plain price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        // Always a bare "1000", where the library gives the formatted price with its currency.
        return "1000";
    }
}
