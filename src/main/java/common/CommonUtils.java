/*
 * String emptiness checks in which null counts as empty, plus a batch writer for named
 * SharedPreferences.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    // A null value removes its key.
    public static void writePreferences(Context context, String preferencesName, Map<String, String> values) {
        // Mode 0 is Context.MODE_PRIVATE, so the preferences file is private to this app.
        SharedPreferences.Editor editor = context.getSharedPreferences(preferencesName, 0).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // All values land in one edit. commit writes synchronously on the calling thread, and an
        // empty map still commits.
        editor.commit();
    }
}
