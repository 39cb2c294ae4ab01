package jobs;

/**
 * Waits on a worker thread for a job that is watched from the main thread.
 */
public abstract class JobWaiter {
    /** The thread running the wait; cleared when the wait ends. */
    public Thread worker;

    /** Asked on the main thread: whether the job is still running. */
    public abstract boolean isBusy();

    /** Called on the main thread with a timeout or interrupt of the wait. */
    public abstract void onError(Exception e);
}
