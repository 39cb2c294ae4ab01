/*
 * Installs a process-wide default handler for uncaught exceptions. The handler puts the
 * exception's type, message and thread name into event properties, captures and flushes them
 * through the shared analytics core, and then chains to the handler that was installed before.
 */
package errortracking;

import analytics.AnalyticsCore;
import analytics.Integration;
import config.AppConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Captures uncaught exceptions as $exception events, then passes them on. */
public final class ErrorTrackingIntegration implements Integration {
    private static final AtomicBoolean installed = new AtomicBoolean();

    /**
     * The config is not kept.
     */
    public ErrorTrackingIntegration(AppConfig config) {
    }

    /** The handler is set once per process and reports to the shared core. */
    @Override
    public void install() {
        // The static flag makes install run only once across all instances, so the chained
        // previous handler is never this same handler.
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Map properties = new LinkedHashMap();
            properties.put("$exception_type", e.getClass().getName());
            properties.put("$exception_message", e.getMessage());
            properties.put("$exception_thread", thread.getName());
            AnalyticsCore.shared.capture("$exception", null, properties, null, null, null, null);
            // Flushing right away gives the event a chance to be sent before the previous handler
            // runs, since that handler may end the process.
            AnalyticsCore.shared.flush();
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
