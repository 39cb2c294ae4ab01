/*
 * A static slot for the current handler; volatile, so a write is seen by other threads.
 */
package push;

import analytics.CoreHandler;

public final class GlobalHooks {
    public static volatile CoreHandler current;

    private GlobalHooks() {
    }
}
