/*
 * Stateless singleton; the private constructor makes INSTANCE the only instance.
 */
package events;

/** The constants of one channel kind. */
public final class EventsDefaults {
    public static final EventsDefaults INSTANCE = new EventsDefaults();

    private EventsDefaults() {
    }
}
