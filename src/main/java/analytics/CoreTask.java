package analytics;

/**
 * Gives the push manager a view of the core: kind 0 for the current distinct id, kind 1 for the
 * opt-out state.
 */
public final class CoreTask {
    public final AnalyticsCore identity;
    public final int kind;

    public CoreTask(AnalyticsCore core, int kind) {
        this.identity = core;
        this.kind = kind;
    }
}
