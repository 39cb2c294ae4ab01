/*
 * Returns an OAID string for a context.
 */
package oaid;

import android.content.Context;

public interface OaidSupplier {
    String getOaid(Context context);
}
