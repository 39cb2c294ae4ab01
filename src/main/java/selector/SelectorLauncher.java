/*
 * Pairs an executor with a result callback; both are fixed at construction and only read
 * afterwards.
 */
package selector;

import java.util.concurrent.Executor;

import result.ResultCallback;

/**
 * The caller's executor and callback of a selector request; results are delivered there.
 */
public class SelectorLauncher {
    private final Executor executor;
    private final ResultCallback callback;

    public SelectorLauncher(Executor executor, ResultCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public Executor executor() {
        return executor;
    }

    public ResultCallback getCallback() {
        return callback;
    }
}
