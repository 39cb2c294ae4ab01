/*
 * A process-wide singleton that probes an OpenID content provider, caches the answer and parses
 * its query rows.
 */
package openid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;

import records.QueryRecord;

/** Meizu OpenID provider access: whether it is present, and the cached OAID. */
public class OpenIdManager {
    private static OpenIdManager instance;
    public final Object cache = new OpenIdValue("oaid");
    private Boolean supported;

    /**
     * Lazy creation under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized OpenIdManager getInstance() {
        if (instance == null) {
            instance = new OpenIdManager();
        }
        return instance;
    }

    /** The answer is kept; forceQuery probes the provider again. */
    public synchronized boolean isSupported(Context context, boolean forceQuery) {
        // The Boolean is null until the first probe; with forceQuery false, later calls reuse it.
        if (supported == null || forceQuery) {
            // acquireContentProviderClient is null when no provider serves the authority; the
            // client is closed at once, since only its existence matters.
            ContentProviderClient client = context.getContentResolver()
                    .acquireContentProviderClient("com.meizu.flyme.openidsdk");
            supported = client != null;
            if (client != null) {
                client.close();
            }
        }
        return supported;
    }

    /** Forgets the support answer, so the next isSupported probes again. */
    public synchronized void refresh(Context context) {
        // Only the cached answer is cleared; no probe happens here.
        supported = null;
    }

    /** Reads the first row; an empty cursor gives a record with code 0. */
    public static QueryRecord parseCursor(Cursor cursor) {
        QueryRecord record = new QueryRecord();
        // moveToFirst is false on an empty cursor, leaving value null and expiresAt 0; only the
        // first row is read, and the cursor stays open for the caller to close.
        if (cursor.moveToFirst()) {
            record.value = cursor.getString(cursor.getColumnIndex("value"));
            record.code = cursor.getInt(cursor.getColumnIndex("code"));
            record.expiresAt = cursor.getLong(cursor.getColumnIndex("expired"));
        }
        return record;
    }
}
