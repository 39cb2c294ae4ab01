/*
 * A Runnable that calls its Function1 with null. The kind argument is not stored, so every
 * instance behaves the same way.
 */
package app.callback;

import kotlin.jvm.functions.Function1;

/**
 * Kind 9, the only one used: completes an identity request without a token.
 */
public final class TimeoutCallbackTask implements Runnable {
    public final Function1 callback;

    public TimeoutCallbackTask(int kind, Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 9: the identity provider timed out, so the send goes ahead without a token.
        this.callback.invoke(null);
    }
}
