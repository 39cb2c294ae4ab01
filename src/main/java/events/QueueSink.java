/*
 * A stateless object built from a queue config and a mode; its constructor has no body.
 */
package events;

import config.EventQueue;

/** A channel function over the config (mode 1 is events, 0 snapshots); no queue here calls it. */
public final class QueueSink {
    public QueueSink(EventQueue config, int mode) {
    }
}
