package app.callback;

/**
 * Kind 9, the only one used: completes an identity request without a token.
 */
public final class TimeoutCallbackTask implements Runnable {
    public final M3.l_2 callback;

    public TimeoutCallbackTask(int kind, M3.l_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 9: the identity provider timed out, so the send goes ahead without a token.
        this.callback.c(null);
    }
}
