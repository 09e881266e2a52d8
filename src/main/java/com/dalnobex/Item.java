package com.dalnobex;

import org.json.JSONException;
import org.json.JSONObject;

/** Store details of one product (sku). */
public class Item {
    final String type, sku, price, title, description, json;

    Item(String type, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.type = type;
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.json = json;
    }

    public String getName() {
        return sku;
    }
}
