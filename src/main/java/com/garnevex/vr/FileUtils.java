/*
 * Provides file helpers in two styles. Deletion and directory creation report failure only through
 * the log and never throw. The copy helpers build on one another: copyFile opens the source,
 * writeFile opens the destination, copyStream moves the bytes. IOExceptions from these helpers
 * propagate after each one closes the stream it opened.
 */
package com.garnevex.vr;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static void delete(File file) {
        if (!file.delete()) {
            Log.w(TAG, "Unable to delete file: " + file);
        }
    }

    /**
     * Returns quietly for an existing directory. An existing non-directory is only logged and left
     * in place, so later writes beneath it fail.
     */
    public static void mkdirs(File file) {
        if (!file.isDirectory()) {
            if (file.exists()) {
                Log.w(TAG, "mkdirs, but not a directory:" + file);
            } else {
                if (!file.mkdirs()) {
                    Log.w(TAG, "Error doing mkdirs on: " + file);
                }
            }
        }
    }

    public static void writeFile(InputStream is, File cacheFile) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(cacheFile);
            copyStream(is, os);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Copies through an 8 KB buffer until read returns -1, skipping zero-length reads. Neither
     * stream is flushed or closed here; the caller owns both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        while (true) {
            int r = is.read(buf);
            if (r < 0) {
                break;
            }
            if (r > 0) {
                os.write(buf, 0, r);
            }
        }
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(srcFile);
            writeFile(is, destFile);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
