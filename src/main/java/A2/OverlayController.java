/*
 * Keeps one overlay view for a service context, together with the window manager fetched from that
 * context at construction. removeOverlay releases the tracked view before asking the window
 * manager to remove it.
 */
package A2;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the accessibility overlay view of a service: the context that builds it, the service's
 * window manager, and the attached view (null while detached).
 */
public final class OverlayController {
    public final Context context;
    public final WindowManager windowManager;
    public View overlayView;

    public OverlayController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Detaches the view; false when none was attached or removing it failed. */
    public boolean removeOverlay() {
        View view = overlayView;
        if (view == null) {
            return false;
        }
        // The field is cleared before removeView. Even when removal throws, the view is no longer
        // tracked, and a second call returns false.
        overlayView = null;
        try {
            windowManager.removeView(view);
            return true;
        } catch (RuntimeException e) {
            Log.e("AccessibilityOverlay", "Failed to remove accessibility overlay", e);
            return false;
        }
    }
}
