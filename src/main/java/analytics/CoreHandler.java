/*
 * Construction has no effect beyond creating the object; the config, kind and core are not kept.
 */
package analytics;

import config.AppConfig;

/** The process-wide mark of an active core (push.GlobalHooks.current); nothing reads through it. */
public final class CoreHandler {
    public CoreHandler(AppConfig config, int kind, AnalyticsCore core) {
    }
}
