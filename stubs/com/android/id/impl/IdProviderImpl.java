// Stand-in for the phone's built-in OAID provider class (Xiaomi's com.android.id.impl.IdProviderImpl).
package com.android.id.impl;

import android.content.Context;

import java.util.UUID;

public class IdProviderImpl {
    /** An id derived from the calling package's name. */
    public String getOAID(Context context) {
        return UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
    }
}
