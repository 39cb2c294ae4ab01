/*
 * Layout params that carry margins, so OrientationHelper counts them.
 */
package recycler;

import android.view.ViewGroup;

public class RecyclerLayoutParams extends ViewGroup.MarginLayoutParams {
    public RecyclerLayoutParams(int width, int height) {
        super(width, height);
    }
}
