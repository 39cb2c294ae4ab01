// Shared base of the phone vendors' identifier-provider stand-ins: read-only, counts its queries.
package vendor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class ReadOnlyProvider extends ContentProvider {
    public String seed = "";
    public int queries;

    protected abstract Cursor answer(Uri uri, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queries++;
        // Only uri and selectionArgs reach answer; projection, selection and sortOrder are
        // ignored, so the subclass's columns come back unchanged.
        return answer(uri, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
