/*
 * The constructor takes the core but keeps no reference to it.
 */
package analytics;

/** How the flags component would reach back into the core; FeatureFlags needs no call back here. */
public final class CoreCallback {
    public CoreCallback(AnalyticsCore core) {
    }
}
