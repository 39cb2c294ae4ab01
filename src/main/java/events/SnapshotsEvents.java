/*
 * Stateless singleton; the private constructor makes INSTANCE the only instance.
 */
package events;

/** The constants of one channel kind. */
public final class SnapshotsEvents {
    public static final SnapshotsEvents INSTANCE = new SnapshotsEvents();

    private SnapshotsEvents() {
    }
}
