// Stand-in for the Google Play services base class of Binder stubs (not on Maven Central).
package com.google.android.gms.internal.play_billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class e_2 extends Binder implements IInterface {
    public final int code;

    public e_2(String descriptor, int code) {
        attachInterface(this, descriptor);
        this.code = code;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
