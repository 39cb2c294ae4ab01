/*
 * Turns a binder into the device-id interface. asInterface prefers an in-process implementation
 * and otherwise wraps the binder in a proxy, whose getOaid marshals one transaction and reads back
 * a string.
 */
package deviceidservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Client side of the Samsung device-id service: the local object, or a proxy over the binder. */
public class DeviceIdStub implements DeviceIdInterface {
    public static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";
    private final IBinder remote;

    private DeviceIdStub(IBinder remote) {
        this.remote = remote;
    }

    public static IInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // An in-process implementation registered under DESCRIPTOR is returned as it is, which
        // skips parceling entirely.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof DeviceIdInterface) {
            return local;
        }
        return new DeviceIdStub(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public String getOaid() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first so the receiving side can check that the call targets
            // the same interface.
            data.writeInterfaceToken(DESCRIPTOR);
            // Flag 0 makes the transaction synchronous, so the reply parcel is filled when
            // transact returns.
            remote.transact(1, data, reply, 0);
            // readException rethrows any exception the service wrote, before the string is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when transact or a read throws.
            reply.recycle();
            data.recycle();
        }
    }
}
