/*
 * Reports the current display's width and height in pixels from the context's resources, looking
 * the metrics up again on every call rather than caching them.
 */
package com.obdero.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSize {

    private final Context context;

    public ScreenSize(Context context) {
        this.context = context;
    }

    // read each time, so a rotation is seen
    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }
}
