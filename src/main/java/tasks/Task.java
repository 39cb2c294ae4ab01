/*
 * Every access is synchronized; result and exception both start null, and only code in this
 * package can set the result.
 */
package tasks;

/**
 * The outcome of a CompletionSource: its result or its exception.
 */
public final class Task {
    private Object result;
    private Exception exception;

    public synchronized void setException(Exception exception) {
        this.exception = exception;
    }

    synchronized void setResult(Object result) {
        this.result = result;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
