/*
 * Forwards every task to the wrapped executor and adds no queue or ordering of its own.
 */
package executors;

import java.util.concurrent.Executor;

/** Passes tasks to the executor it wraps. */
public class ExecutorWrapper implements Executor {
    private final Executor delegate;

    public ExecutorWrapper(int kind, Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        // Whatever the delegate throws, such as a rejection, reaches the caller unchanged.
        delegate.execute(task);
    }
}
