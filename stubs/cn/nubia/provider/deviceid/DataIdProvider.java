// Stand-in for Nubia's device-id provider (authority cn.nubia.provider.deviceid.dataid, a system app).
package cn.nubia.provider.deviceid;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import vendor.ReadOnlyProvider;

/** Answers any path with a value from the seed and the path. */
public class DataIdProvider extends ReadOnlyProvider {
    @Override
    protected Cursor answer(Uri uri, String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"device_ids_grndid"});
        cursor.addRow(new Object[]{"nb-" + seed + uri.getPath()});
        return cursor;
    }
}
