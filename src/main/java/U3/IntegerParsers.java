/*
 * Parses text as a base-10 Integer or Long. Out-of-range text, such as 2147483648 for Integer,
 * gives null, and so does null input, because valueOf throws NumberFormatException in both cases;
 * "+5" parses to 5.
 */
package U3;

/** Decimal parsing that gives null instead of throwing. */
public final class IntegerParsers {
    private IntegerParsers() {
    }

    public static Integer toIntOrNull(String value) {
        try {
            return Integer.valueOf(value, 10);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLongOrNull(String value) {
        try {
            return Long.valueOf(value, 10);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
