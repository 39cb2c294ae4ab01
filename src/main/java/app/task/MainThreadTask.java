/*
 * Runs one step for a JobWaiter on the thread it is posted to. With kind 22 the argument is a
 * one-element boolean array, which lets the posting worker read the busy state after the task has
 * run.
 */
package app.task;

import jobs.JobWaiter;

/**
 * Posted to the main thread by a worker that waits for a job: kind 22 stores in argument[0]
 * whether the job is still busy, kind 23 reports the exception argument to the waiter.
 */
public final class MainThreadTask implements Runnable {
    public final JobWaiter waiter;

    public final int kind;

    public final Object argument;

    public MainThreadTask(JobWaiter waiter, int kind, Object argument) {
        this.waiter = waiter;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Every kind other than 22 is handled as 23, so its argument must be an Exception.
        if (kind == 22) {
            ((boolean[]) argument)[0] = waiter.isBusy();
        } else {
            waiter.onError((Exception) argument);
        }
    }
}
