/*
 * Holds no state; its instances only fill the last parameter of ChannelConfig's second
 * constructor.
 */
package coroutines;

/** A per-channel function chosen by kind (snapshots only); no queue here calls one, so the kind is not kept. */
public final class IntKey {
    public IntKey(int kind) {
    }
}
