/*
 * Pairs a Runnable with the TaskQueue it belongs to. The queue is public and never read here; run
 * simply runs the wrapped work on the calling thread.
 */
package app.task;

import work.TaskQueue;

/**
 * A piece of work that belongs to one TaskQueue; running it runs the work.
 */
public final class QueuedTask implements Runnable {
    public final TaskQueue queue;

    private final Runnable work;

    public QueuedTask(TaskQueue queue, Runnable work) {
        this.queue = queue;
        this.work = work;
    }

    @Override
    public void run() {
        work.run();
    }
}
