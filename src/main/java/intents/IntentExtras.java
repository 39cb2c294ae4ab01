/*
 * One helper that reads a shared-content Uri from an intent.
 */
package intents;

import android.content.Intent;
import android.net.Uri;

public final class IntentExtras {
    private IntentExtras() {
    }

    /** The EXTRA_STREAM Uri through the typed API 33 call, or null when absent. */
    public static Uri getStreamUri(Intent intent) {
        // The two-argument getParcelableExtra exists only from API 33.
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
