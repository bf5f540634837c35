// Part of the Samsung IAP stand-in (see helper.IapHelper): a completed payment.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Samsung's class parses JSON; this one takes two ids.
 */
public class PurchaseVo {
    private final String itemId;
    private final String purchaseId;

    public PurchaseVo(String itemId, String purchaseId) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    @Override
    public String toString() {
        return "PurchaseVo{itemId=" + itemId + ", purchaseId=" + purchaseId + "}";
    }
}
