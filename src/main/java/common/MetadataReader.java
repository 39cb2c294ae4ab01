/*
 * Thin logging wrappers: d writes a debug line under the caller's tag, and e writes a throwable
 * under the fixed tag with an empty message.
 */
package common;

import android.util.Log;

/**
 * Log lines of the task helper.
 */
public final class MetadataReader {
    private static final String TAG = "MspTaskHelper";

    private MetadataReader() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }
}
