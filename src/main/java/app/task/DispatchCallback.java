package app.task;

import analytics.AnalyticsCore;
import config.AppConfig;

/** Kind 3 runs when flags have loaded: flag calls may be reported again for the new values. */
public final class DispatchCallback implements Runnable {
    public final AnalyticsCore core;
    public final int kind;
    public final AppConfig config;

    public DispatchCallback(AnalyticsCore core, int kind, AppConfig config) {
        this.core = core;
        this.kind = kind;
        this.config = config;
    }

    @Override
    public void run() {
        core.eventCache.clear();
    }
}
