/*
 * A BatchQueue for the logs channel that adds no behavior; its constructor passes the queue
 * config, channel settings and executor straight to the parent.
 */
package push;

import config.EventQueue;
import events.ChannelConfig;
import java.util.concurrent.ExecutorService;

/** The queue of the logs channel. */
public final class LogsQueue extends BatchQueue {
    public LogsQueue(EventQueue config, ChannelConfig channel, ExecutorService executor) {
        super(config, channel, executor);
    }
}
