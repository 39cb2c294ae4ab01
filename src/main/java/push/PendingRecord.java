/*
 * Gson-serialized record of a device token registration with its app id and the distinct id it was
 * delivered for, stored under the JSON names device_token, app_id and delivered_for_distinct_id.
 * deviceToken and appId are required by the constructor, while deliveredForDistinctId may be null.
 * PushTask treats a null value as not yet delivered for the current user. withDelivered builds a
 * copy that changes only that field.
 */
package push;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRecord {
    @com.google.gson.annotations.SerializedName("device_token")
    private final String deviceToken;
    @com.google.gson.annotations.SerializedName("app_id")
    private final String appId;
    @com.google.gson.annotations.SerializedName("delivered_for_distinct_id")
    private final String deliveredForDistinctId;

    public PendingRecord(String deviceToken, String appId, String deliveredForDistinctId) {
        // Gson creates instances without calling this constructor when no no-argument one exists,
        // so these checks cover only records built in code.
        Intrinsics.checkNotNullParameter(deviceToken, "deviceToken");
        Intrinsics.checkNotNullParameter(appId, "appId");
        this.deviceToken = deviceToken;
        this.appId = appId;
        this.deliveredForDistinctId = deliveredForDistinctId;
    }

    /**
     * Returns a new record instead of mutating the given one; for example, withDelivered(r, null)
     * keeps r's device token and app id and clears the delivered id.
     */
    public static PendingRecord withDelivered(PendingRecord pendingRecord, String deliveredForDistinctId) {
        String deviceToken = pendingRecord.deviceToken;
        String appId = pendingRecord.appId;
        Intrinsics.checkNotNullParameter(deviceToken, "deviceToken");
        Intrinsics.checkNotNullParameter(appId, "appId");
        return new PendingRecord(deviceToken, appId, deliveredForDistinctId);
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getDeliveredForDistinctId() {
        return this.deliveredForDistinctId;
    }

    public final String getDeviceToken() {
        return this.deviceToken;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingRecord)) {
            return false;
        }
        PendingRecord pendingRecord = (PendingRecord) obj;
        if (!Intrinsics.areEqual(this.deviceToken, pendingRecord.deviceToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appId, pendingRecord.appId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deliveredForDistinctId, pendingRecord.deliveredForDistinctId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-based scheme as the other value types, with a null
        // deliveredForDistinctId contributing 0 to the sum.
        int hashCode = (this.appId.hashCode() + (this.deviceToken.hashCode() * 31)) * 31;
        String deliveredFor = this.deliveredForDistinctId;
        return hashCode + (deliveredFor == null ? 0 : deliveredFor.hashCode());
    }

    @Override
    public final String toString() {
        return "PendingRecord(deviceToken=" + this.deviceToken + ", appId=" + this.appId + ", deliveredForDistinctId=" + this.deliveredForDistinctId + ')';
    }
}
