/*
 * Jackson bean that reads the ImageList array into ImageInfo objects and ignores any other keys in
 * the response.
 */
package com.obdero.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class ImageListResponse implements Serializable {

    /**
     * Stays null when the response has no ImageList key.
     */
    @JsonProperty("ImageList")
    List<ImageInfo> images;

    public List<ImageInfo> getImages() {
        return images;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }
}
