// Stand-in for Huawei's OPENIDS identifier service binder (in the com.huawei.hwid app).
package com.huawei.hwid;

import vendor.IdServiceBinder;

/** Answers with an id computed from the seed; without a seed (no account) it refuses. */
public class OpenIdsService extends IdServiceBinder {
    public OpenIdsService(String seed) {
        super("com.uodis.opendevice.aidl.OpenDeviceIdentifierService", seed == null ? null : "hw-" + seed);
    }
}
