/*
 * The producer side of one Task: creates it once and fills in its result.
 */
package tasks;

public final class CompletionSource {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.setResult(result);
    }
}
