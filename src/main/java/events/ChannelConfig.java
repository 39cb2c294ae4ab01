/*
 * Describes a delivery channel by keeping only its name and its Sender; the host, slots, source,
 * sink and defaults passed in are dropped.
 */
package events;

import channel.Slot;
import coroutines.IntKey;
import java.io.IOException;
import java.util.List;

/**
 * One delivery channel ("events", "logs" or "snapshots"): its name and the sender a queue hands its
 * batches to. The sender already knows the server; the other per-kind functions are not needed here.
 */
public final class ChannelConfig {
    /** Posts one batch; a non-2xx answer throws push.EventFileException. */
    public interface Sender {
        /**
         * Failure is signalled only by throwing, since send returns nothing to check.
         */
        void send(List items) throws IOException;
    }

    public final String name;
    public final Sender sender;

    /** The bits of defaultMask mark arguments that take their default (none is needed here). */
    public ChannelConfig(String name, String host, Slot a, Slot b, Slot c, Slot d, Object source, Object sink, Slot e,
            Sender sender, Object defaults, Slot f, int defaultMask) {
        // defaultMask is ignored, so no argument is replaced by a default.
        this.name = name;
        this.sender = sender;
    }

    /**
     * Only forwards to the first constructor with mask 0, discarding the trailing IntKey.
     */
    public ChannelConfig(String name, String host, Slot a, Slot b, Slot c, Slot d, Object source, Object sink, Slot e,
            Sender sender, Object defaults, Slot f, IntKey last) {
        this(name, host, a, b, c, d, source, sink, e, sender, defaults, f, 0);
    }
}
