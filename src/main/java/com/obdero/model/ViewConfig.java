package com.obdero.model;

/**
 * Plain mutable holder of view settings; no validation is done on any value.
 */
public class ViewConfig {

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * All fields start at Java defaults: false, null or zero.
     */
    boolean enabled;
    boolean visible;
    String label;
    float ratio;
    String path;
    boolean selected;
    int index;
    int count;

    public String getLabel() {
        return label;
    }

    public float getRatio() {
        return ratio;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }
}
