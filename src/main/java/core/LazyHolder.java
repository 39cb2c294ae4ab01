/*
 * Runs its supplier at most once under the instance lock and caches the result.
 */
package core;

import java.util.function.Supplier;

/** Computes its value once, on first use. */
public final class LazyHolder {
    private Supplier<Object> initializer;
    private Object value;

    public LazyHolder(Supplier<Object> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.get();
            // Clearing the supplier marks the value as computed, so even a null result is cached.
            // If the supplier throws, it stays set and the next get tries again.
            initializer = null;
        }
        return value;
    }
}
