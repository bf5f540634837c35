// Part of the Google Play Billing stand-in (see BillingClient): a purchase the stand-in store holds.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final String orderId;
    private final String packageName;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String sku, String orderId, String packageName) {
        skus.add(sku);
        this.orderId = orderId;
        this.packageName = packageName;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return "token-" + orderId;
    }

    public int getPurchaseState() {
        // PENDING is defined but never returned, so this stub never has a pending purchase, unlike
        // Play.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
