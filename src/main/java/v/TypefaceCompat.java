/*
 * A non-instantiable holder for one FontTraceLabels instance, created at class load and shared by
 * the whole process.
 */
package v;

import compat.FontTraceLabels;

/**
 * Holds the shared typeface builder (TypefaceCompat's role).
 */
public final class TypefaceCompat {
    public static final FontTraceLabels impl = new FontTraceLabels();

    private TypefaceCompat() {
    }
}
