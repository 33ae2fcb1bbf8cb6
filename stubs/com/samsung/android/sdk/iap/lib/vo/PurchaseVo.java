// Stand-in for the Samsung IAP SDK, which no registry serves: see helper.IapHelper.
package com.samsung.android.sdk.iap.lib.vo;

/** A completed payment: the owned item and the pass-through value given to startPayment. */
public final class PurchaseVo extends OwnedProductVo {
    private final String passThroughParam;

    public PurchaseVo(String itemId, String purchaseId, boolean consumable, String jsonString,
                      String passThroughParam) {
        super(itemId, purchaseId, consumable, jsonString);
        this.passThroughParam = passThroughParam;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
