/*
 * Dispatches by kind. Kind 4 casts target to a QueuedTask and runs it on the calling thread; any
 * other kind does nothing.
 */
package dispatch;

import app.task.QueuedTask;

/**
 * What a TaskQueue runs. Kind 4, the only one used, runs the work of a QueuedTask.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;

    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // With kind 4, a target that is not a QueuedTask fails with ClassCastException.
        if (kind == 4) {
            ((QueuedTask) target).run();
        }
    }
}
