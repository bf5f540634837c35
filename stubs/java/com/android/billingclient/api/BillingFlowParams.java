// Part of the Google Play Billing stand-in (see BillingClient): what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            // The stand-in store keeps no account ids.
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
