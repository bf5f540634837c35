// Part of the Samsung IAP stand-in (see helper.IapHelper): an owned item.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;

    public OwnedProductVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
