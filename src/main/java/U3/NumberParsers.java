/*
 * Parses text as a double and gives null for malformed text. Null input throws
 * NullPointerException from parseDouble, and that exception is not caught.
 */
package U3;

public final class NumberParsers {
    private NumberParsers() {
    }

    public static Double toDoubleOrNull(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
