/*
 * Installs as an integration by scheduling a kind-14 RunnableTask, with this object as its
 * argument, on the executor. discard is the path for dropping one unreadable entry while
 * iterating.
 */
package push;

import analytics.Integration;
import app.task.RunnableTask;
import config.AppConfig;
import config.EventQueue;
import java.util.concurrent.ExecutorService;
import repository.EmojiMetadataRepo;
import util.EventFileUtils;

/** Sends the events left in the legacy queue file (RunnableTask kind 14) once installed. */
public final class EventFlushTask implements Integration {
    public final EventQueue config;
    public final EmojiMetadataRepo api;
    public final ExecutorService executor;

    public EventFlushTask(AppConfig config, EmojiMetadataRepo api, ExecutorService executor) {
        this.config = config;
        this.api = api;
        this.executor = executor;
    }

    @Override
    public void install() {
        EventFileUtils.executeSafely(new RunnableTask(14, this), executor);
    }

    /** Drops the entry the iterator returned last, because it cannot be read. */
    public void discard(EventIterator iterator, Throwable cause) {
        try {
            // Removing through the iterator also rewrites the queue file, so the entry stays
            // dropped across restarts.
            iterator.remove();
        } catch (Throwable e) {
            // A failed removal is only logged, and the cause is still logged next, so discard
            // passes no exception on.
            config.logger.log("Discarding a legacy event failed: " + e + '.');
        }
        config.logger.log("Discarded an unreadable legacy event: " + cause + '.');
    }
}
