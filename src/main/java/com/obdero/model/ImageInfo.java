/*
 * Jackson bean for one image entry: the getter's JsonProperty maps the JSON key ImageID, and
 * unknown keys are ignored.
 */
package com.obdero.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class ImageInfo implements Serializable{
    private String imageId;

    @JsonProperty("ImageID")
    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
