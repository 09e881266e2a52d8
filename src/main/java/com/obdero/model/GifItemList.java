package com.obdero.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps the JSON "titleArray"; the list is null if that key is absent.
 */
public class GifItemList implements Serializable {
    @SerializedName("titleArray")
    List<GifItem> titles;

    public List<GifItem> getTitles() {
        return titles;
    }

    public void setTitles(List<GifItem> titles) {
        this.titles = titles;
    }
}
