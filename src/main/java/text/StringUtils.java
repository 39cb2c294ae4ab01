/*
 * concat returns the builder's whole text, including anything it held before; logFailure joins
 * prefix, throwable and suffix into one log line.
 */
package text;

public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static void logFailure(String prefix, Throwable e, char suffix, push.Logger logger) {
        logger.log(prefix + e + suffix);
    }
}
