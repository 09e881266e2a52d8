/*
 * Jackson bean exposing a list of CategoryItem under the items property; unknown keys in the
 * response are ignored.
 */
package com.obdero.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class SearchResponse implements Serializable {

    List<CategoryItem> items;

    public List<CategoryItem> getItems() {
        return items;
    }
}
