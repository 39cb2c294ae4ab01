package y;

import android.os.Build;

/**
 * The SDK level read before trace calls (TraceCompat's guard); callers ignore the value.
 */
public final class TraceTags {
    public static final int TRACE_TAGS = Build.VERSION.SDK_INT;

    private TraceTags() {
    }
}
