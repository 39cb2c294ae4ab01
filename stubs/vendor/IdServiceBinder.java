// Shared base of the phone vendors' identifier-service stand-ins: a Binder that answers call 1.
package vendor;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/** Answers call 1 with the id; a null id (no account) refuses it with a SecurityException. */
public abstract class IdServiceBinder extends Binder {
    private final String descriptor;
    private final String id;

    protected IdServiceBinder(String descriptor, String id) {
        this.descriptor = descriptor;
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        if (id == null) {
            reply.writeException(new SecurityException("no account"));
        } else {
            reply.writeNoException();
            reply.writeString(id);
        }
        return true;
    }
}
