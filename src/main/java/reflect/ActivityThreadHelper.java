/*
 * A non-instantiable holder whose only state is one static, unsynchronized Method slot.
 */
package reflect;

import java.lang.reflect.Method;

/** Cache for ActivityThread.currentApplication, filled by its caller. */
public final class ActivityThreadHelper {
    public static Method currentApplicationMethod;

    private ActivityThreadHelper() {
    }
}
