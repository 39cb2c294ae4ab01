/*
 * A null status message becomes an empty string, so a status with code 8 and no message gives the
 * message "8: ".
 */
package api;

import com.google.android.gms.common.api.Status;

/**
 * A failed status as an exception; the message is "statusCode: statusMessage".
 */
public class ApiFailure extends Exception {
    public ApiFailure(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
    }
}
