// Stand-in for the Play Billing library (3.x API), which no registry serves.
//
// PlayStore plays Google Play's store on this machine, in memory: a catalog that the caller
// configures (the store's own setup) and the purchases that are owned. Every purchase is unpaid
// (USER_CANCELED) unless a test's own call to completeNextPurchase says otherwise; no run or
// example calls it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    // Owned, unconsumed purchases by purchase token
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int orderCount;

    private PlayStore() {
    }

    public static synchronized void addProduct(String sku, String type, String title, String description,
                                               long priceAmountMicros, String price, String currencyCode,
                                               String subscriptionPeriod) {
        catalog.put(sku, new SkuDetails(sku, type, title, description, priceAmountMicros, price, currencyCode,
                subscriptionPeriod));
    }

    /** For tests only: the next billing flow completes, as PURCHASED or PENDING. */
    public static synchronized void completeNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** For tests only: the pending purchases of the sku become purchased. */
    public static synchronized void completePendingPurchases(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                put(purchase, "purchaseState", Purchase.PurchaseState.PURCHASED);
            }
        }
    }

    /** Forgets the catalog and every purchase. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    public static synchronized List<Purchase> ownedPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (skuType.equals(purchase.optString("skuType"))) {
                purchases.add(toPurchase(purchase));
            }
        }
        return purchases;
    }

    static synchronized List<SkuDetails> findProducts(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalog.get(sku);
            if (details != null && details.getType().equals(skuType)) {
                found.add(details);
            }
        }
        return found;
    }

    /** Returns the new purchase, or null when it is not paid. */
    static synchronized Purchase buy(SkuDetails skuDetails) {
        int state = nextPurchaseState;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE || !catalog.containsKey(skuDetails.getSku())) {
            return null;
        }
        orderCount++;
        String token = "token." + orderCount + "." + System.nanoTime();
        JSONObject purchase = new JSONObject();
        put(purchase, "orderId", "GPA.0000-" + orderCount);
        put(purchase, "productId", skuDetails.getSku());
        put(purchase, "skuType", skuDetails.getType());
        put(purchase, "purchaseToken", token);
        put(purchase, "purchaseState", state);
        put(purchase, "acknowledged", false);
        owned.put(token, purchase);
        return toPurchase(purchase);
    }

    static synchronized int consume(String token) {
        return owned.remove(token) != null ? BillingClient.BillingResponseCode.OK
                : BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    static synchronized int acknowledge(String token) {
        JSONObject purchase = owned.get(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        put(purchase, "acknowledged", true);
        return BillingClient.BillingResponseCode.OK;
    }

    static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
