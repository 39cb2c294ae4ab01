/*
 * A cursor index over the handle's in-memory list; removals go through the handle, so each one
 * also rewrites the file.
 */
package push;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks the elements of an EventFileHandle from the head; remove drops the element last returned. */
public final class EventIterator implements Iterator {
    private final EventFileHandle handle;
    private int next;

    public EventIterator(EventFileHandle handle) {
        this.handle = handle;
    }

    @Override
    public boolean hasNext() {
        // Reads the live list size, so removals shrink it.
        return next < handle.entries.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return handle.entries.get(next++);
    }

    @Override
    public void remove() {
        try {
            // Stepping back first keeps the following element from being skipped: over [a,b,c],
            // next gives a, remove leaves [b,c] and next gives b. remove needs a preceding next.
            handle.removeAt(--next);
        } catch (java.io.IOException e) {
            // Wrapped because Iterator.remove cannot declare IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
