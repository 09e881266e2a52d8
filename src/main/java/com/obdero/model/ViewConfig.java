/*
 * Plain mutable settings object: fields are set one at a time through setters and read back
 * through getters. There is no validation and no defaults beyond Java's zero, false and null.
 */
package com.obdero.model;

public class ViewConfig {

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setScreenSize(int screenSize) {
        this.screenSize = screenSize;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setResized(boolean resized) {
        this.resized = resized;
    }

    public boolean isResized() {
        return resized;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /**
     * The flags start false, so an untouched config reads as not resized, flipped or edited.
     */
    boolean resized;
    boolean flipped;
    String imagePath;
    /**
     * Stored exactly as given; no range is enforced, so zero or negative rates pass through.
     */
    float frameRate;
    String filter;
    boolean edited;
    int offset;
    int screenSize;

    public String getImagePath() {
        return imagePath;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public String getFilter() {
        return filter;
    }

    public int getOffset() {
        return offset;
    }

    public int getScreenSize() {
        return screenSize;
    }
}
