/*
 * Keeps the context and the state of a background lookup.
 */
package integrations;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device context facts looked up in the background: the carrier name, null when unknown.
 */
public final class ContextInfoHolder {
    public final Context context;

    public final AtomicBoolean loading = new AtomicBoolean();

    /**
     * A plain, non-volatile field that stays null until a value is written.
     */
    public String networkOperator;

    public ContextInfoHolder(Context context) {
        this.context = context;
    }
}
