/*
 * An IOException that carries the HTTP status separately from its message.
 */
package push;

import java.io.IOException;

/** A non-2xx answer from the analytics server. */
public final class EventFileException extends IOException {
    public final int statusCode;

    public EventFileException(int statusCode, String message) {
        // Status 404 with message x reads "HTTP 404: x"; BatchQueue decides on statusCode, not on
        // the text.
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }
}
