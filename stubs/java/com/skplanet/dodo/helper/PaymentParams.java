// Part of the ONE store IAP stand-in (see IapPlugin): what a payment request buys.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String productId;

    private PaymentParams(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public static class Builder {
        private final String productId;

        /**
         * The appId is dropped in this stub, while ONE store's builder keeps it for the payment
         * request.
         */
        public Builder(String appId, String productId) {
            this.productId = productId;
        }

        public PaymentParams build() {
            return new PaymentParams(productId);
        }
    }
}
