/*
 * Passes an argument array to a native run method backed by a library loaded during class
 * initialization.
 */
package com.midevex.phototovideoconverter;

public class FFmpegInvoke {

    public native void run(final String[] args);

    static {
        System.loadLibrary("videokit");
    }
}
