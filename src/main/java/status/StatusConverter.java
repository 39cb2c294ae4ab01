/*
 * A non-instantiable converter that wraps a Status in a new ApiFailure.
 */
package status;

import api.ApiFailure;

import com.google.android.gms.common.api.Status;

public final class StatusConverter {
    private StatusConverter() {
    }

    public static ApiFailure toException(Status status) {
        return new ApiFailure(status);
    }
}
