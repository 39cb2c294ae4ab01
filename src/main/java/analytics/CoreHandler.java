package analytics;

import config.AppConfig;

/** The process-wide handle on the active core and its config (push.GlobalHooks.current). */
public final class CoreHandler {
    public final AppConfig config;
    public final int kind;
    public final AnalyticsCore core;

    public CoreHandler(AppConfig config, int kind, AnalyticsCore core) {
        this.config = config;
        this.kind = kind;
        this.core = core;
    }
}
