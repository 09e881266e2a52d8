package com.obdero.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A sub-category of a GetSubCategoryList.php answer. count is a whole number and date is
 * "MMM dd", both as text.
 * Jackson fills the fields through the getters (no setters needed).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class CategoryItem implements Serializable {
    String id;
    String name;
    String description;
    String count;
    String date;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }
}
