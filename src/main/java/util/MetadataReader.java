/*
 * Non-instantiable helpers that pass string checks and SharedPreferences writes through to
 * CommonUtils.
 */
package util;

import android.content.Context;

import common.CommonUtils;

import java.util.Map;

/**
 * String and preferences helpers of the encrypted settings.
 */
public final class MetadataReader {
    private MetadataReader() {
    }

    public static boolean isEmpty(String s) {
        return CommonUtils.isEmpty(s);
    }

    // Writes every entry as a string into the named SharedPreferences file.
    public static void putAll(Context context, String preferencesName, Map<String, String> values) {
        CommonUtils.writePreferences(context, preferencesName, values);
    }
}
