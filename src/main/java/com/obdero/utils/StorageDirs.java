package com.obdero.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs {

    // saved GIFs and the sample files
    public static File hi5gifDir;
    // downloaded and intermediate files, emptied when MainActivity closes
    public static File lazyListDir;

    /**
     * Must run before either field is read, because both are null until then.
     */
    public static void createDirectories(Context context) {
        File root = Environment.getExternalStorageDirectory();
        hi5gifDir = new File(root, "Hi5GIF");
        lazyListDir = new File(root, ".Hi5GIF/LazyList");
        // mkdirs returns false both when the folder already exists and when it can't be made, and
        // the result is not checked.
        hi5gifDir.mkdirs();
        lazyListDir.mkdirs();
    }
}
