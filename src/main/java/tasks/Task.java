package tasks;

/**
 * The outcome of a CompletionSource: a result or an exception, once complete.
 */
public final class Task {
    private boolean complete;
    private Object result;
    private Exception exception;

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        this.complete = true;
    }

    synchronized void setResult(Object result) {
        this.result = result;
        this.complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }
}
