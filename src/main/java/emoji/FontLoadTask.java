/*
 * Holds what one font load needs: a provider authority and query, a context for reaching the
 * content resolver, and a callback guarded by lock. fetchFonts queries the provider synchronously
 * and builds a FontFetchResult from the first row. cleanUp clears the callback under the same
 * lock, so code that reads the callback under that lock on another thread finds it gone.
 */
package emoji;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.deviceid.DeviceIdHelper;
import compat.FontLoadCallback;
import fetch.FontFetchResult;

/**
 * Loads the emoji font from a font provider for one waiting callback
 * (EmojiCompat's font-request metadata loader role).
 */
public final class FontLoadTask {
    public final Object lock = new Object();

    public final DeviceIdHelper helper;

    public final Context context;

    /** Authority of the font provider and the font query it is asked. */
    public final String authority;

    public final String query;

    public FontLoadCallback callback;

    public FontLoadTask(Context context, DeviceIdHelper helper, String authority, String query,
                        FontLoadCallback callback) {
        this.context = context;
        this.helper = helper;
        this.authority = authority;
        this.query = query;
        this.callback = callback;
    }

    /** Asks the provider (the FontsContract query) and returns the first font it answers. */
    public FontFetchResult fetchFonts() {
        Uri uri = new Uri.Builder().scheme("content").authority(authority).build();
        // Try-with-resources closes the cursor on every path, including the empty-result throw.
        try (Cursor cursor = context.getContentResolver().query(uri,
                 new String[] {"_id", "file_id", "result_code"}, "query = ?",
                 new String[] {query}, null)) {
            // A null cursor or an empty result becomes an unchecked exception, so callers must
            // catch it rather than test for null.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new RuntimeException("fetchFonts failed (empty result)");
            }
            // getColumnIndex returns -1 for a column that is absent, and that selects the
            // fallbacks below.
            int fileId = cursor.getColumnIndex("file_id");
            int resultCode = cursor.getColumnIndex("result_code");
            Uri file = fileId == -1
                ? ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex("_id")))
                : ContentUris.withAppendedId(uri.buildUpon().appendPath("file").build(),
                    cursor.getLong(fileId));
            // A missing result_code column counts as code 0, the only code the typeface builder
            // accepts.
            return new FontFetchResult(resultCode == -1 ? 0 : cursor.getInt(resultCode), file);
        }
    }

    /** Drops the callback, so a later run does nothing. */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
