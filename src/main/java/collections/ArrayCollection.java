/*
 * Wraps an array without copying it, so size and iteration reflect later writes to that array.
 */
package collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/** A read-only collection view of an array. */
public final class ArrayCollection extends AbstractCollection {
    public final Object[] values;

    /**
     * isVarargs is accepted but not stored.
     */
    public ArrayCollection(Object[] values, boolean isVarargs) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Iterator iterator() {
        // The Arrays.asList iterator does not support remove, so removing through this collection
        // throws UnsupportedOperationException.
        return Arrays.asList(values).iterator();
    }
}
