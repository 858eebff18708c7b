/*
 * Holds one store purchase: its item type, the raw JSON text and its signature, plus a JSONObject
 * parsed once in the constructor, which throws JSONException on malformed text.
 */
package jp.weltedex.n48a177.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの購入情報 (JSON) とその署名
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The raw text is kept apart from mJson because the signature check needs the exact
        // original string, and re-serializing could change key order or spacing.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        // Getters use opt lookups, so a missing field gives an empty string or 0 instead of an
        // exception.
        return mJson.optString("orderId");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
