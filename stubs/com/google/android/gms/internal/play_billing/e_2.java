// Stand-in for the Google Play services base class of Binder stubs (not on Maven Central).
package com.google.android.gms.internal.play_billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class e_2 extends Binder implements IInterface {
    // code tells which of the merged stubs this is (3 for IObjectWrapper); nothing reads it.
    public e_2(String descriptor, int code) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
