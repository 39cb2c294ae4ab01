/*
 * A binder interface with one remote call, getOaid, whose string result crosses a process boundary
 * and may fail with RemoteException.
 */
package deviceidservice;

import android.os.IInterface;
import android.os.RemoteException;

/** The Samsung device-id service's call. */
public interface DeviceIdInterface extends IInterface {
    String getOaid() throws RemoteException;
}
