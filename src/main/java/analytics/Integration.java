/*
 * install has an empty default, so an integration overrides it only when it has something to
 * start.
 */
package analytics;

/** A part that setup adds to the config and AnalyticsCore.installIntegrations starts. */
public interface Integration {
    default void install() {
    }
}
