/*
 * Holds a byte array, passing the IObjectWrapper descriptor and code 3 to the base.
 */
package app.wrapper;

import com.google.android.gms.internal.play_billing.e_2;

public final class ObjectWrapperBytes extends e_2 {
    public final byte[] data;

    public ObjectWrapperBytes(Object data) {
        super("com.google.android.gms.dynamic.IObjectWrapper", 3);
        this.data = (byte[]) data;
    }
}
