/*
 * Exposes two static native methods returning strings, backed by a library loaded during class
 * initialization.
 */
package com.tornerio.ndk;

public class AWS {

    public static native String GetMYACCESSKEYID();
    public static native String GetMYSECRETKEY();


    static {
        System.loadLibrary("AWSWEBCREDENTAIL");
    }
}
