/*
 * Pairs a provider's result code with the font's Uri, both fixed at construction.
 */
package fetch;

import android.net.Uri;

/**
 * One font a font provider answered with (FontsContract's FontInfo role).
 */
public final class FontFetchResult {
    /** 0 OK, 1 not found, 2 unavailable, 3 malformed query. */
    public final int resultCode;

    public final Uri uri;

    public FontFetchResult(int resultCode, Uri uri) {
        this.resultCode = resultCode;
        this.uri = uri;
    }
}
