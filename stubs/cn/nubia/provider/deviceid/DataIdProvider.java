// Stand-in for Nubia's device-id provider (authority cn.nubia.provider.deviceid.dataid, a system app).
package cn.nubia.provider.deviceid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Answers any path with a value from the seed and the path. */
public class DataIdProvider extends ContentProvider {
    public String seed = "";
    public int queries;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queries++;
        MatrixCursor cursor = new MatrixCursor(new String[]{"device_ids_grndid"});
        cursor.addRow(new Object[]{"nb-" + seed + uri.getPath()});
        return cursor;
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
