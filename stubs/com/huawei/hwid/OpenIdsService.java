// Stand-in for Huawei's OPENIDS identifier service binder (in the com.huawei.hwid app).
package com.huawei.hwid;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/** Answers call 1 with an id computed from the seed; without a seed (no account) it refuses. */
public class OpenIdsService extends Binder {
    private final String seed;

    public OpenIdsService(String seed) {
        this.seed = seed;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
        if (seed == null) {
            reply.writeException(new SecurityException("no account"));
        } else {
            reply.writeNoException();
            reply.writeString("hw-" + seed);
        }
        return true;
    }
}
