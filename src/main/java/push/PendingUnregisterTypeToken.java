/*
 * Subclassing TypeToken with PendingUnregister as its type argument lets Gson recover that type at
 * runtime.
 */
package push;

public final class PendingUnregisterTypeToken extends com.google.gson.reflect.TypeToken<PendingUnregister> {
}
