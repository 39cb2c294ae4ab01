package N3;

import checks.ParamChecks;

/**
 * Kotlin's intrinsic checks, with the name before the value.
 */
public final class h {
    private h() {
    }

    public static boolean a(Object first, Object second) {
        return ParamChecks.areEqual(first, second);
    }

    public static void d(String expression, Object value) {
        N3.ParamChecks.checkNotNullValue(expression, value);
    }

    public static void e(String paramName, Object value) {
        ParamChecks.checkNotNullParameter(paramName, value);
    }
}
