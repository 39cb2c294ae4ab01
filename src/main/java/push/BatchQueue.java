/*
 * In-memory batching buffer. add and the timer only trigger flush, and flush only submits sendAll
 * to the executor, so all sending happens there. The item list is the shared state and is guarded
 * by its own monitor, while timer start and stop use the instance lock. sendAll copies the head of
 * the list, sends it without holding the lock, then removes the sent items.
 */
package push;

import config.EventQueue;
import events.ChannelConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import util.EventFileUtils;

/**
 * Holds items in memory and hands them to the channel's sender in batches of at most batchSize:
 * once flushAt items are queued, every 30 s after start, and on flush(). A failed send keeps the
 * batch for later on a network error, 429 or 5xx, and drops it on any other status.
 */
public class BatchQueue {
    private static final long FLUSH_INTERVAL_MS = 30000L;
    public final EventQueue config;
    public final ChannelConfig channel;
    public final ExecutorService executor;
    /**
     * New items go on the tail while sendAll removes from the head, both under this list's
     * monitor.
     */
    private final List<Object> items = new ArrayList<>();
    private Timer timer;

    public BatchQueue(EventQueue config, ChannelConfig channel, ExecutorService executor) {
        this.config = config;
        this.channel = channel;
        this.executor = executor;
    }

    public void add(Object item) {
        boolean full;
        synchronized (items) {
            items.add(item);
            // flushAt counts everything queued, including items kept after a failed send, so after
            // such a failure every add triggers another flush.
            full = items.size() >= config.flushAt;
        }
        // flush is called outside the lock, so add never holds items while submitting to the
        // executor.
        if (full) {
            flush();
        }
    }

    public void flush() {
        EventFileUtils.executeSafely(this::sendAll, executor);
    }

    public synchronized void start() {
        if (timer == null) {
            // A daemon timer named after the channel, so it never keeps the JVM alive; the first
            // flush comes 30 s after start.
            timer = new Timer(channel.name + "-flush", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flush();
                }
            }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and the next start makes a
            // new one.
            timer.cancel();
            timer = null;
        }
    }

    /** Runs on the executor only, so items are taken off the head by one thread. */
    private void sendAll() {
        while (true) {
            List<Object> batch;
            synchronized (items) {
                if (items.isEmpty()) {
                    return;
                }
                // Copies at most batchSize items from the head; 120 items with batchSize 50 go out
                // as 50, 50, then 20.
                batch = new ArrayList<>(items.subList(0, Math.min(items.size(), config.batchSize)));
            }
            try {
                channel.sender.send(batch);
            } catch (Throwable e) {
                int status = e instanceof EventFileException ? ((EventFileException) e).statusCode : 0;
                config.logger.log("Sending " + channel.name + " failed: " + e + '.');
                // Status 0 covers every failure that is not an EventFileException; the loop stops
                // and the batch stays at the head. Other statuses fall through and drop it.
                if (status == 0 || status == 429 || status >= 500) {
                    return;
                }
            }
            synchronized (items) {
                // Removes exactly the sent count from the head; items added during the send stay.
                items.subList(0, batch.size()).clear();
            }
        }
    }
}
