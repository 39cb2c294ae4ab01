package channel;

/** A per-channel function chosen by kind. */
public final class Slot {
    public final int kind;

    public Slot(int kind) {
        this.kind = kind;
    }
}
