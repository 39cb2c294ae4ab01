/*
 * Thin static wrappers over kotlin.text that give Java callers Kotlin's trimming, slicing, blank
 * checks and splitting.
 */
package text;

import java.util.List;
import kotlin.text.StringsKt;

/** Kotlin-style text helpers, handed on to Kotlin's own. */
public final class Validators {
    private Validators() {
    }

    public static String trim(CharSequence text) {
        // Strips from both ends the characters Kotlin counts as whitespace.
        return StringsKt.trim(text).toString();
    }

    /** The first n characters (all when shorter); a negative n throws. */
    public static String take(int n, String text) {
        return StringsKt.take(text, n);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        return text == null || StringsKt.isBlank(text);
    }

    /** The text after the last delimiter, or missing when there is none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        // Example: a.b.c with a dot gives c; abc with a dot gives missing.
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    /** The pieces between any of the delimiters, empty pieces included. */
    public static List<String> split(CharSequence text, char[] delimiters) {
        // false makes delimiter matching case-sensitive and 0 means no limit on the number of
        // pieces; example: a,,b split on a comma gives a, an empty piece, and b.
        return StringsKt.split(text, delimiters, false, 0);
    }
}
