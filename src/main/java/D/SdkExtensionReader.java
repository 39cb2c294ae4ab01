/*
 * Passes the extension id straight to SdkExtensions.getExtensionVersion and returns the version it
 * reports.
 */
package D;

import android.os.ext.SdkExtensions;

/**
 * Kept apart so that SdkExtensions is linked only where the caller has checked for API 30.
 */
public final class SdkExtensionReader {
    private SdkExtensionReader() {
    }

    public static int getVersion(int extension) {
        return SdkExtensions.getExtensionVersion(extension);
    }
}
