/*
 * Wraps one purchase record parsed from the store's JSON, keeping its sku, developer payload and
 * purchase token; consume() passes the object back to the IabHelper that built it, which sends the
 * token to the store.
 */
package com.dalnobex;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned purchase, built from the store's purchase data. */
public class Group {
    final String type, sku, developerPayload, token;
    private final IabHelper helper;

    Group(IabHelper helper, String type, String json) throws JSONException {
        // Malformed JSON throws JSONException to the caller, while a missing key does not throw
        // because optString returns its default instead.
        JSONObject data = new JSONObject(json);
        this.helper = helper;
        this.type = type;
        this.sku = data.optString("productId");
        this.developerPayload = data.optString("developerPayload");
        this.token = data.optString("purchaseToken");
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
