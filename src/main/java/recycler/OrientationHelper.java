/*
 * Gives a child view's start and end edges along one axis, widened by its margins: left and right
 * when horizontal, top and bottom otherwise.
 */
package recycler;

import android.view.View;
import android.view.ViewGroup;

/**
 * Measures children along one orientation: 0 is horizontal, anything else vertical.
 */
public final class OrientationHelper {
    public final RecyclerLayout layout;
    public final int orientation;

    public OrientationHelper(RecyclerLayout layout, int orientation) {
        this.layout = layout;
        this.orientation = orientation;
    }

    public int getDecoratedStart(View view) {
        // Views whose layout params carry no margins count as having zero margin.
        ViewGroup.MarginLayoutParams margins = margins(view);
        if (orientation == 0) {
            // Example: left 40 with leftMargin 8 gives start 32.
            return view.getLeft() - (margins == null ? 0 : margins.leftMargin);
        }
        return view.getTop() - (margins == null ? 0 : margins.topMargin);
    }

    public int getDecoratedEnd(View view) {
        ViewGroup.MarginLayoutParams margins = margins(view);
        if (orientation == 0) {
            // Example: right 100 with rightMargin 8 gives end 108, so decorated start and end span
            // the view plus both margins.
            return view.getRight() + (margins == null ? 0 : margins.rightMargin);
        }
        return view.getBottom() + (margins == null ? 0 : margins.bottomMargin);
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
    }
}
