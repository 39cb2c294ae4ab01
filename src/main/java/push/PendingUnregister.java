/*
 * Gson-serialized intent to remove a device token from the server for a given distinct id and app
 * id, stored under the JSON names distinct_id, device_token and app_id. All three fields are
 * required by the constructor and compared in equals. PendingUnregisterCallback relies on that
 * equality to tell whether the manager's stored intent is still the one it was created for.
 */
package push;

import kotlin.jvm.internal.Intrinsics;

public final class PendingUnregister {
    @com.google.gson.annotations.SerializedName("distinct_id")
    private final String distinctId;
    @com.google.gson.annotations.SerializedName("device_token")
    private final String deviceToken;
    @com.google.gson.annotations.SerializedName("app_id")
    private final String appId;

    public PendingUnregister(String distinctId, String deviceToken, String appId) {
        Intrinsics.checkNotNullParameter(distinctId, "distinctId");
        Intrinsics.checkNotNullParameter(deviceToken, "deviceToken");
        Intrinsics.checkNotNullParameter(appId, "appId");
        this.distinctId = distinctId;
        this.deviceToken = deviceToken;
        this.appId = appId;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getDeviceToken() {
        return this.deviceToken;
    }

    public final String getDistinctId() {
        return this.distinctId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingUnregister)) {
            return false;
        }
        PendingUnregister pendingUnregister = (PendingUnregister) obj;
        if (!Intrinsics.areEqual(this.distinctId, pendingUnregister.distinctId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deviceToken, pendingUnregister.deviceToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appId, pendingUnregister.appId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equals (distinctId*31 + deviceToken)*31 + appId over the field hashes; field hashes 1, 2
        // and 3 give 1026.
        return this.appId.hashCode() + ((this.deviceToken.hashCode() + (this.distinctId.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PendingUnregister(distinctId=" + this.distinctId + ", deviceToken=" + this.deviceToken + ", appId=" + this.appId + ')';
    }
}
