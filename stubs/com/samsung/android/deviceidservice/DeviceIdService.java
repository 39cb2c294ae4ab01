// Stand-in for Samsung's DeviceIdService binder (in the com.samsung.android.deviceidservice app).
package com.samsung.android.deviceidservice;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/** Answers call 1 with an id computed from the seed. */
public class DeviceIdService extends Binder {
    private final String seed;

    public DeviceIdService(String seed) {
        this.seed = seed;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
        reply.writeNoException();
        reply.writeString("sm-" + seed);
        return true;
    }
}
