package events;

import channel.Slot;
import coroutines.IntKey;
import java.io.IOException;
import java.util.List;

/**
 * One delivery channel ("events", "logs" or "snapshots"): its name, the server it talks to and the
 * sender a queue hands its batches to, plus the per-kind functions the factories pass along.
 */
public final class ChannelConfig {
    /** Posts one batch; a non-2xx answer throws push.EventFileException. */
    public interface Sender {
        void send(List items) throws IOException;
    }

    public final String name;
    public final String host;
    public final Object source;
    public final Object sink;
    public final Sender sender;
    public final Object defaults;

    /** The bits of defaultMask mark arguments that take their default (none is needed here). */
    public ChannelConfig(String name, String host, Slot a, Slot b, Slot c, Slot d, Object source, Object sink, Slot e,
            Sender sender, Object defaults, Slot f, int defaultMask) {
        this.name = name;
        this.host = host;
        this.source = source;
        this.sink = sink;
        this.sender = sender;
        this.defaults = defaults;
    }

    public ChannelConfig(String name, String host, Slot a, Slot b, Slot c, Slot d, Object source, Object sink, Slot e,
            Sender sender, Object defaults, Slot f, IntKey last) {
        this(name, host, a, b, c, d, source, sink, e, sender, defaults, f, 0);
    }
}
