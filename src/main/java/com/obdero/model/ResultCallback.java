package com.obdero.model;

/**
 * Generic callback interface.
 */
public interface ResultCallback {
    /**
     * Receives a string result; GifImageLoader passes the local file path of a displayed gif.
     */
    void accept(String result);
}
