// Stand-in for Vivo's identifier provider (authority com.vivo.vms.IdProvider, a system app).
package com.vivo.vms;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import vendor.ReadOnlyProvider;

/** Answers each identifier path with a value from the seed and the path's last segment. */
public class IdProvider extends ReadOnlyProvider {
    @Override
    protected Cursor answer(Uri uri, String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{"vv-" + seed + "-" + uri.getLastPathSegment()});
        return cursor;
    }
}
