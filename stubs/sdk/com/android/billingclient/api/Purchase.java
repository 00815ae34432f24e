// Stand-in for Google Play Billing's Purchase: read from the purchase's JSON text. The BillingClient
// stand-in never makes one; a test builds one with the public constructor.
//
// JSON fields read:
//   "orderId"        getOrderId()
//   "packageName"    getPackageName()
//   "productIds"     getProducts() (array of strings; a single "productId" string is read too)
//   "purchaseToken"  getPurchaseToken()
//   "purchaseState"  getPurchaseState(): 0 = PURCHASED, 4 = PENDING, other or absent = UNSPECIFIED_STATE
//   "acknowledged"   isAcknowledged() (default false)
//   "autoRenewing"   isAutoRenewing() (default false)
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPackageName() {
        return json.optString("packageName", null);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    public int getPurchaseState() {
        if (!json.has("purchaseState")) {
            return PurchaseState.UNSPECIFIED_STATE;
        }
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing", false);
    }

    @Override
    public String toString() {
        return "Purchase(" + originalJson + ")";
    }
}
