// Stand-in for Meizu's OpenID provider (authority com.meizu.flyme.openidsdk, a Flyme system app).
package com.meizu.flyme.openidsdk;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import vendor.ReadOnlyProvider;

/** Answers the id type in selectionArgs[0] with a value from the seed, the set code and a 60 s expiry. */
public class OpenIdProvider extends ReadOnlyProvider {
    public int code = 1000;

    @Override
    protected Cursor answer(Uri uri, String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value", "code", "expired"});
        cursor.addRow(new Object[]{"mz-" + seed + "-" + selectionArgs[0], code, System.currentTimeMillis() + 60000});
        return cursor;
    }
}
