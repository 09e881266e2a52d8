package com.dalnobex;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned purchase, built from the store's purchase data and its signature. */
public class Group {
    final String type, orderId, packageName, sku, developerPayload, token, json, signature;
    final long purchaseTime;
    final int purchaseState;
    private final IabHelper helper;

    Group(IabHelper helper, String type, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.helper = helper;
        this.type = type;
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.json = json;
        this.signature = signature;
    }

    public String getName() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void consume() {
        helper.consume(this);
    }
}
