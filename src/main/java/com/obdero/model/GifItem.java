/*
 * Gson data holder for one GIF entry; SerializedName maps the JSON keys ID, Title, URL and Flag
 * onto read-only fields.
 */
package com.obdero.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GifItem implements Serializable {
    @SerializedName("ID")
    String id;

    @SerializedName("Title")
    String title;

    @SerializedName("URL")
    String url;

    @SerializedName("Flag")
    String flag;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFlag() {
        return flag;
    }
}
