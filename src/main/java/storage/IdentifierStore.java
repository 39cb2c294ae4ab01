/*
 * Looks up one identifier from a content provider, choosing the URI path by type and reading a
 * single string column.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads identifiers from the Vivo identifier provider on the worker thread.
 */
public class IdentifierStore {
    /**
     * Must be set before query; a null context throws inside the try and so also gives null.
     */
    public Context context;

    /**
     * Type 0 is the OAID, 1 the VAID and 2 the AAID of appId. Returns column "value" of the first
     * row, or null when the provider, the cursor or the row is missing.
     */
    public String query(int type, String appId) {
        String path;
        switch (type) {
            case 0:
                path = "OAID";
                break;
            case 1:
                // Example: type 1 with appId abc queries the path VAID_abc.
                path = "VAID_" + appId;
                break;
            case 2:
                path = "AAID_" + appId;
                break;
            // Unknown types return null before any query is made.
            default:
                return null;
        }
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/" + path);
        // try-with-resources accepts a null cursor, and closes a real one on every path.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Only the first row is read; any later rows are ignored.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            // An absent or failing provider gives no identifier.
        }
        return null;
    }
}
