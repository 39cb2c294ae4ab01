package app.callback;

/**
 * Runs a callback chosen by kind; kind 9 completes an identity request without a token.
 */
public final class TimeoutCallbackTask implements Runnable {
    public final int kind;
    public final M3.l_2 callback;

    public TimeoutCallbackTask(int kind, M3.l_2 callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Kind 9: the identity provider timed out, so the send goes ahead without a token.
        this.callback.c(null);
    }
}
