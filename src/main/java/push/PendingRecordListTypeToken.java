/*
 * Subclassing TypeToken with PendingRecord as its type argument lets Gson recover that type at
 * runtime.
 */
package push;

public final class PendingRecordListTypeToken extends com.google.gson.reflect.TypeToken<PendingRecord> {
}
