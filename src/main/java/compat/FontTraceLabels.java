/*
 * Tries each fetched font in order and builds a Typeface from the first usable one, using the
 * platform Font and FontFamily builders.
 */
package compat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import fetch.FontFetchResult;

/**
 * Builds typefaces from fetched fonts (TypefaceCompat's API 29 implementation).
 */
public final class FontTraceLabels {
    /**
     * Builds a typeface from the first font whose result is OK and whose file opens; null when
     * none does. Style 0 is normal.
     */
    public Typeface createFromFontInfo(Context context, FontFetchResult[] fonts, int style) {
        for (FontFetchResult info : fonts) {
            // Only result code 0 is accepted; any other code skips the entry.
            if (info.resultCode != 0) {
                continue;
            }
            try (ParcelFileDescriptor pfd =
                     context.getContentResolver().openFileDescriptor(info.uri, "r")) {
                if (pfd == null) {
                    continue;
                }
                // The style bits set weight and slant. BOLD gives weight 700 instead of 400, and
                // ITALIC gives slant 1, so style 3 yields a bold italic font.
                Font font = new Font.Builder(pfd)
                    .setWeight((style & Typeface.BOLD) != 0 ? 700 : 400)
                    .setSlant((style & Typeface.ITALIC) != 0 ? 1 : 0)
                    .build();
                FontFamily family = new FontFamily.Builder(font).build();
                // The typeface style is read from the font just built, so it always matches the
                // weight and slant set above.
                return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
            } catch (IOException | RuntimeException e) {
                // Tries the next font.
            }
        }
        // Reached when the array is empty or when every entry was skipped or failed.
        return null;
    }
}
