/*
 * Shared state of the analytics client. Both fields are volatile so they can be read across
 * threads, and isEnabled needs both a completed setup and a config. getPreferences dereferences
 * config without checking it.
 */
package analytics;

import config.AppConfig;
import push.Preferences;

/** The state register works through: the active config and whether setup has completed. */
public abstract class AnalyticsBase {
    public volatile AppConfig config;
    public volatile boolean isSetup;

    public boolean isEnabled() {
        return isSetup && config != null;
    }

    public Preferences getPreferences() {
        return config.preferences;
    }
}
