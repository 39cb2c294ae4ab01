/*
 * Holds no state. Its instances only fill the slot parameters of ChannelConfig's constructors,
 * which ignore them.
 */
package channel;

/** A per-channel function chosen by kind; no queue here calls one, so the kind is not kept. */
public final class Slot {
    public Slot(int kind) {
    }
}
