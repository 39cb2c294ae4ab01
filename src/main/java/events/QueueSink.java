package events;

import config.EventQueue;

/** A channel function over the config; mode 1 is events, 0 snapshots. */
public final class QueueSink {
    public final EventQueue config;
    public final int mode;

    public QueueSink(EventQueue config, int mode) {
        this.config = config;
        this.mode = mode;
    }
}
