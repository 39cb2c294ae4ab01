/*
 * Wraps one delegate whose execute is the task's work.
 */
package messaging;

/**
 * A messaging job whose delegate is started when the task runs.
 */
public final class MessagingTask {
    public interface Delegate {
        void execute();
    }

    public final Delegate delegate;

    public MessagingTask(Delegate delegate) {
        this.delegate = delegate;
    }
}
