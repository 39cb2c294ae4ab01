/*
 * Reads a named config value, preferring a JVM system property and falling back to a file on
 * external storage.
 */
package common;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A config lives in a system property or, failing that, in .SystemConfig/<name> on external storage.
 */
public final class SystemConfig {
    private SystemConfig() {
    }

    public static String read(String configName) {
        String value = System.getProperty(configName);
        // An empty property counts as absent, so the file is tried next. When storage is unmounted
        // or the file is missing, the null or empty property value is returned.
        if (CommonUtils.isEmpty(value) && ExternalStorage.isAvailable()) {
            File file = new File(new File(Environment.getExternalStorageDirectory(), ".SystemConfig"), configName);
            if (file.isFile()) {
                try {
                    // The whole file is returned as UTF-8 text, including any trailing newline.
                    value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // A read failure returns null rather than the empty property value.
                    return null;
                }
            }
        }
        return value;
    }
}
