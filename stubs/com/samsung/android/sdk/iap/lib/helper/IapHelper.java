// Stand-in for the Samsung IAP SDK, which no registry serves.
//
// IapHelper plays Samsung's store on this machine, in memory: a catalog that the caller
// configures (the store's own setup) and the items that are owned. Every payment is unpaid
// (IAP_PAYMENT_IS_CANCELED) unless a test's own call to completeNextPayment says otherwise; no
// run or example calls it. Each call answers its listener at once and returns true (sent). The
// operation mode is recorded and changes no answer.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_INITIALIZATION = -1000;
    public static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_WHILE_RUNNING = -1004;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
    public static final int IAP_ERROR_CONFIRM_INBOX = -1006;
    public static final int IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST = -1007;
    public static final int IAP_ERROR_NETWORK_NOT_AVAILABLE = -1008;
    public static final int IAP_ERROR_IOEXCEPTION_ERROR = -1009;
    public static final int IAP_ERROR_SOCKET_TIMEOUT = -1010;
    public static final int IAP_ERROR_CONNECT_TIMEOUT = -1011;
    public static final int IAP_ERROR_NOT_EXIST_LOCAL_PRICE = -1012;
    public static final int IAP_ERROR_NOT_AVAILABLE_SHOP = -1013;
    public static final int IAP_ERROR_NEED_SA_LOGIN = -1014;

    private static final int CONSUME_STATUS_FAILED = 1;
    private static IapHelper instance;

    private final Map<String, ProductVo> catalog = new LinkedHashMap<>();
    private final Map<String, Boolean> consumables = new LinkedHashMap<>();
    // Owned items by purchase id
    private final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private boolean nextPaymentCompletes;
    private int purchaseCount;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public synchronized void setOperationMode(HelperDefine.OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public synchronized HelperDefine.OperationMode getOperationMode() {
        return operationMode;
    }

    /** The store's setup: type is "item" or "subscription". */
    public synchronized void addProduct(String itemId, String name, String description, double price,
                                        String priceString, String currencyCode, String type, boolean consumable) {
        catalog.put(itemId, new ProductVo(itemId, name, description, price, priceString, currencyCode, type));
        consumables.put(itemId, consumable);
    }

    /** For tests only: the next payment completes. */
    public synchronized void completeNextPayment() {
        nextPaymentCompletes = true;
    }

    /** Forgets the catalog and every owned item. */
    public synchronized void reset() {
        catalog.clear();
        consumables.clear();
        owned.clear();
        nextPaymentCompletes = false;
    }

    /** itemIds are comma-separated; an empty string asks for every product. */
    public synchronized boolean getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> products = new ArrayList<>();
        List<String> wanted = Arrays.asList(itemIds.split(","));
        for (ProductVo product : catalog.values()) {
            if (itemIds.isEmpty() || wanted.contains(product.getItemId())) {
                products.add(product);
            }
        }
        listener.onGetProducts(error(IAP_ERROR_NONE), products);
        return true;
    }

    public synchronized boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        boolean paid = nextPaymentCompletes;
        nextPaymentCompletes = false;
        if (!catalog.containsKey(itemId)) {
            listener.onPayment(error(IAP_ERROR_PRODUCT_DOES_NOT_EXIST), null);
            return true;
        }
        if (!paid) {
            listener.onPayment(error(IAP_PAYMENT_IS_CANCELED), null);
            return true;
        }
        purchaseCount++;
        String purchaseId = "purchase-" + purchaseCount + "-" + System.nanoTime();
        boolean consumable = consumables.get(itemId);
        String json = "{\"itemId\":\"" + itemId + "\",\"purchaseId\":\"" + purchaseId + "\",\"consumable\":"
                + consumable + "}";
        owned.put(purchaseId, new OwnedProductVo(itemId, purchaseId, consumable, json));
        listener.onPayment(error(IAP_ERROR_NONE), new PurchaseVo(itemId, purchaseId, consumable, json, passThroughParam));
        return true;
    }

    /** productType is "item", "subscription" or "all". */
    public synchronized boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        for (OwnedProductVo item : owned.values()) {
            if (productType.equals("all") || productType.equals(catalog.get(item.getItemId()).getType())) {
                list.add(item);
            }
        }
        listener.onGetOwnedProducts(error(IAP_ERROR_NONE), list);
        return true;
    }

    /** purchaseIds are comma-separated; only owned consumables are consumed. */
    public synchronized boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            OwnedProductVo item = owned.get(purchaseId);
            if (item != null && item.isConsumable()) {
                owned.remove(purchaseId);
                consumed.add(new ConsumeVo(IAP_ERROR_NONE, "Consumed " + purchaseId));
            } else {
                consumed.add(new ConsumeVo(CONSUME_STATUS_FAILED, "No owned consumable " + purchaseId));
            }
        }
        listener.onConsumePurchasedItems(error(IAP_ERROR_NONE), consumed);
        return true;
    }

    private static ErrorVo error(int errorCode) {
        return new ErrorVo(errorCode, errorCode == IAP_ERROR_NONE ? "Success" : "Error " + errorCode, "");
    }
}
