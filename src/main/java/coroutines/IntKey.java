package coroutines;

/** A per-channel function chosen by kind (snapshots only). */
public final class IntKey {
    public final int kind;

    public IntKey(int kind) {
        this.kind = kind;
    }
}
