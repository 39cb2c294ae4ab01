/*
 * Resolved once at class load, so callers test METHOD for null instead of catching a failure on
 * every use.
 */
package suppressed;

import java.lang.reflect.Method;

public final class SuppressedHolder {
    /** Throwable.addSuppressed, or null when the runtime lacks it. */
    public static final Method METHOD = find();

    private SuppressedHolder() {
    }

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Throwable e) {
            return null;
        }
    }
}
