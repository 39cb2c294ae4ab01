// Stand-in for Meizu's OpenID provider (authority com.meizu.flyme.openidsdk, a Flyme system app).
package com.meizu.flyme.openidsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Answers the id type in selectionArgs[0] with a value from the seed, the set code and a 60 s expiry. */
public class OpenIdProvider extends ContentProvider {
    public String seed = "";
    public int code = 1000;
    public int queries;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queries++;
        MatrixCursor cursor = new MatrixCursor(new String[]{"value", "code", "expired"});
        cursor.addRow(new Object[]{"mz-" + seed + "-" + selectionArgs[0], code, System.currentTimeMillis() + 60000});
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
