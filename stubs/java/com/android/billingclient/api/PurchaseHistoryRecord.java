// Part of the Google Play Billing stand-in (see BillingClient): a record of a purchase once made.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public ArrayList<String> getSkus() {
        return purchase.getSkus();
    }

    public String getOriginalJson() {
        try {
            // Holds only product id, token and time, fewer fields than Play's record JSON.
            return new JSONObject().put("productId", purchase.getSkus().get(0))
                    .put("purchaseToken", purchase.getPurchaseToken())
                    .put("purchaseTime", purchase.getPurchaseTime()).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** The stand-in signs nothing. */
    public String getSignature() {
        return "";
    }
}
