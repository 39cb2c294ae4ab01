// Stand-in for Samsung's DeviceIdService binder (in the com.samsung.android.deviceidservice app).
package com.samsung.android.deviceidservice;

import vendor.IdServiceBinder;

/** Answers with an id computed from the seed. */
public class DeviceIdService extends IdServiceBinder {
    public DeviceIdService(String seed) {
        super("com.samsung.android.deviceidservice.IDeviceIdService", "sm-" + seed);
    }
}
