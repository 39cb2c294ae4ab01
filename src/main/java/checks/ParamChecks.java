/*
 * Static helpers that throw NullPointerException for null arguments, plus an equality test in
 * which two nulls are equal. The named checks all go through checkParameter, so their message
 * always names the parameter.
 */
package checks;

/**
 * Kotlin-style parameter checks and null-tolerant equality.
 */
public final class ParamChecks {
    private ParamChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        // A null first value equals only a null second value; otherwise the first value's equals
        // decides. For example, areEqual(null, null) is true and areEqual(null, "a") is false.
        return first == null ? second == null : first.equals(second);
    }

    // Throws a NullPointerException that names the parameter when value is null.
    public static void checkParameter(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullParameter(String name, Object value) {
        checkParameter(name, value);
    }

    public static void checkParam(String name, Object value) {
        checkParameter(name, value);
    }

    /**
     * Unlike the named checks, this one throws with no message.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
