/*
 * Throws a NullPointerException whose message names the expression, for example "name must not be
 * null".
 */
package N3;

/**
 * Kotlin's expression check: the first argument is the expression text.
 */
public final class ParamChecks {
    private ParamChecks() {
    }

    public static void checkNotNullValue(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
