/*
 * Flushes the shared core's replay queue when one exists. The config argument is not read.
 */
package analytics;

import config.EventQueue;
import push.BatchQueue;

public final class SessionFlusher {
    private SessionFlusher() {
    }

    /** Sends the current session's pending replay data before identity or opt-out changes. */
    public static void flush(EventQueue config) {
        BatchQueue queue = AnalyticsCore.shared.replayQueue;
        if (queue != null) {
            queue.flush();
        }
    }
}
