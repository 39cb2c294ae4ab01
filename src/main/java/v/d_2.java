package v;

import compat.FontTraceLabels;

/**
 * Holds the shared typeface builder (TypefaceCompat's role).
 */
public final class d_2 {
    public static final FontTraceLabels a = new FontTraceLabels();

    private d_2() {
    }
}
