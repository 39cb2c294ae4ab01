/*
 * Implements Logger with an empty log method, so diagnostics go nowhere.
 */
package push;

/** The default logger; it drops every message. */
public final class NoOpLogger implements Logger {
    @Override
    public void log(String message) {
    }
}
