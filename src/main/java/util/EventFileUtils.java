/*
 * Non-instantiable helpers that keep executor hand-offs, existence checks and deletes from
 * throwing; file failures are logged through the queue config's logger.
 */
package util;

import config.EventQueue;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * File and executor helpers that swallow the failures their callers can ignore.
 */
public final class EventFileUtils {
    private EventFileUtils() {
    }

    /**
     * Hands the task to the executor; a rejection (e.g. after shutdown) is ignored.
     */
    public static void executeSafely(Runnable task, Executor executor) {
        try {
            // Only RejectedExecutionException is caught; the rejected task never runs and the
            // caller is not told.
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** file.exists(); false, with a log entry, when the check fails. */
    public static boolean existsSafely(File file, EventQueue config) {
        try {
            return file.exists();
        } catch (Throwable e) {
            config.logger.log("Checking " + file + " failed: " + e + '.');
            return false;
        }
    }

    public static void deleteSafely(File file, EventQueue config) {
        try {
            // The boolean from delete is ignored, so a file that simply could not be removed goes
            // unlogged; only a thrown exception is logged.
            file.delete();
        } catch (Throwable e) {
            config.logger.log("Deleting " + file + " failed: " + e + '.');
        }
    }
}
