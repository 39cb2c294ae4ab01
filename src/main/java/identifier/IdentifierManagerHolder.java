/*
 * Loads a provider class, an instance of it and one of its methods once, when the class is first
 * initialized.
 */
package identifier;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/** The vendor's OAID provider class, looked up once by reflection; null fields when missing. */
public final class IdentifierManagerHolder {
    public static Class<?> providerClass;
    public static Object provider;
    public static Method getOaidMethod;

    static {
        // Fields are set in order, so a failure leaves earlier ones set: a missing class leaves
        // all three null, a failing constructor leaves only providerClass.
        try {
            providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
            provider = providerClass.getConstructor().newInstance();
            getOaidMethod = providerClass.getMethod("getOAID", Context.class);
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers must null-check the fields.
            Log.e("IdentifierManager", "reflect exception!", e);
        }
    }

    private IdentifierManagerHolder() {
    }
}
