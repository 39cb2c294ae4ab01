package analytics;

/** How the flags component reaches back into the core. */
public final class CoreCallback {
    public final AnalyticsCore core;

    public CoreCallback(AnalyticsCore core) {
        this.core = core;
    }
}
