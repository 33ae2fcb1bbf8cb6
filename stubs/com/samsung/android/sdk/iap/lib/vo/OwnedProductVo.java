// Stand-in for the Samsung IAP SDK, which no registry serves: see helper.IapHelper.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String purchaseId;
    private final boolean consumable;
    private final String jsonString;

    public OwnedProductVo(String itemId, String purchaseId, boolean consumable, String jsonString) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.consumable = consumable;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getJsonString() {
        return jsonString;
    }
}
