package com.example.manoj.c_native;

/**
 * The first use of the class loads NATIVEKEYS; if that load fails, the class cannot be used at
 * all.
 */
public class Bitmap {

    public static native String get3DKey();
    public static native String get3Dsceratekey();
    public static native String simpleB();
    public static native String simpleI();
    public static native String simpleMN();


    static {
        // Every getter depends on this native library having loaded.
        System.loadLibrary("NATIVEKEYS");
    }
}
