/*
 * Parses a product-details JSON entry, keeping only its productId, which getName returns;
 * malformed JSON throws.
 */
package com.dalnobex;

import org.json.JSONException;
import org.json.JSONObject;

/** Store details of one product (sku). */
public class Item {
    final String sku;

    Item(String json) throws JSONException {
        sku = new JSONObject(json).optString("productId");
    }

    public String getName() {
        return sku;
    }
}
