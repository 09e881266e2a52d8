/*
 * Shared string key names, each a public static field holding fixed text for storing and reading
 * values.
 */
package com.obdero.utils;

public class ExtraKeys {


    public static String GIF_MODEL_KEY = "GifModel";
    public static String IMAGE_KEY = "Image";
    public static String GIF_FS_KEY = "GIFFS";
    public static String POS_KEY = "POS";
    public static String FILE_NAME_KEY = "FILEANAME";
    public static String CO_MODEL_KEY = "CO_MODEL";
}
