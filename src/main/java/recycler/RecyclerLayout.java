/*
 * Wraps a ViewGroup: child count and paddings are read from the host on each call, while width and
 * height are cached fields.
 */
package recycler;

import android.view.ViewGroup;

/**
 * Lays out the children of a ViewGroup; size (after each layout of the host) and paddings are the ViewGroup's.
 */
public final class RecyclerLayout {
    private final ViewGroup host;
    public int width;
    public int height;

    public RecyclerLayout(ViewGroup host) {
        this.host = host;
        // Starts from the host's current size, which is 0 if it has not been laid out yet.
        this.width = host.getWidth();
        this.height = host.getHeight();
        // Refreshes the cached size after every layout of the host; the listener is never removed,
        // so it stays registered as long as the host.
        host.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example: left 10 and right 310 give width 300.
            width = right - left;
            height = bottom - top;
        });
    }

    public int getChildCount() {
        return host.getChildCount();
    }

    public int getPaddingLeft() {
        return host.getPaddingLeft();
    }

    public int getPaddingRight() {
        return host.getPaddingRight();
    }

    public int getPaddingTop() {
        return host.getPaddingTop();
    }

    public int getPaddingBottom() {
        return host.getPaddingBottom();
    }
}
