/*
 * Callback that receives an integer progress value through onProgress.
 */
package com.obdero.model;

public interface ProgressListener {
    void onProgress(int perc);
}
