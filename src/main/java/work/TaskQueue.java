/*
 * Each wrapper schedules the next task in its finally block, even when the task throws, and active
 * is non-null while a task is queued on the executor.
 */
package work;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import dispatch.TaskRunnable;

/**
 * Runs what is enqueued one at a time, in order, on the given executor.
 */
public final class TaskQueue {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    private final Executor executor;

    private Runnable active;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    public synchronized void enqueue(TaskRunnable task) {
        tasks.add(() -> {
            try {
                task.run();
            } finally {
                scheduleNext();
            }
        });
        // Starts the chain only when idle; otherwise the running task's finally block picks this
        // one up.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // Clears active when the queue is empty, which lets the next enqueue restart the chain.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
