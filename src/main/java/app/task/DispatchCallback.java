/*
 * A Runnable that clears the core's eventCache, so earlier flag calls are no longer recorded as
 * reported. Only the core is kept; kind and config are dropped.
 */
package app.task;

import analytics.AnalyticsCore;
import config.AppConfig;

/** Kind 3 runs when flags have loaded: flag calls may be reported again for the new values. */
public final class DispatchCallback implements Runnable {
    public final AnalyticsCore core;

    public DispatchCallback(AnalyticsCore core, int kind, AppConfig config) {
        this.core = core;
    }

    @Override
    public void run() {
        core.eventCache.clear();
    }
}
