/*
 * Only the core is kept, as identity. kind is not stored, so instances of either kind read the
 * same core.
 */
package analytics;

/**
 * Gives the push manager a view of the core: it reads the current distinct id through its kind-0
 * instance (identities) and the opt-out state through its kind-1 instance (optOutState).
 */
public final class CoreTask {
    public final AnalyticsCore identity;

    public CoreTask(AnalyticsCore core, int kind) {
        this.identity = core;
    }
}
