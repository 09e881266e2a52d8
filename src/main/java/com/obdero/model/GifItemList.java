/*
 * Gson wrapper that reads the JSON array under titleArray into a list of GifItem.
 */
package com.obdero.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GifItemList implements Serializable {
    @SerializedName("titleArray")
    List<GifItem> items;

    public List<GifItem> getItems() {
        return items;
    }

    public void setItems(List<GifItem> items) {
        this.items = items;
    }
}
