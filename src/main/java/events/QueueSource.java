package events;

import config.EventQueue;

/** A channel function over the config; mode 1 is events, 0 snapshots. */
public final class QueueSource {
    public final EventQueue config;
    public final int mode;

    public QueueSource(EventQueue config, int mode) {
        this.config = config;
        this.mode = mode;
    }
}
