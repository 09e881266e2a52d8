/*
 * Copies an input stream, read to its end, into a file at the given path, replacing any existing
 * contents. Both the stream and the file are closed afterwards, even when a read or write fails,
 * so a FileCopier serves one writeToFile call.
 */
package com.obdero.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    private final InputStream input;
    private final String path;

    public FileCopier(InputStream input, String path) {
        this.input = input;
        this.path = path;
    }

    // writes the whole stream to the file and closes both
    public void writeToFile() throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 only at end of stream; writing just len bytes keeps a short final
            // read from copying stale buffer bytes.
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
            input.close();
        }
    }
}
