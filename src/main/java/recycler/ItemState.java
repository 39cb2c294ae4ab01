/*
 * An immutable item count, fixed when constructed.
 */
package recycler;

/**
 * The adapter state a scrollbar is computed from.
 */
public final class ItemState {
    private final int itemCount;

    public ItemState(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemCount() {
        return itemCount;
    }
}
