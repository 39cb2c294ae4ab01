/*
 * Stateless singleton; the private constructor makes INSTANCE the only instance.
 */
package events;

/** The constants of one channel kind. */
public final class LogsEvents {
    public static final LogsEvents INSTANCE = new LogsEvents();

    private LogsEvents() {
    }
}
