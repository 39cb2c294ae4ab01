/*
 * Reports external storage as available only when its state is exactly mounted; a read-only mount
 * counts as unavailable.
 */
package common;

import android.os.Environment;

public final class ExternalStorage {
    private ExternalStorage() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
