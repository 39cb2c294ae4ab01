/*
 * Drains a fixed list of Runnables in constructor order, each taken exactly once.
 */
package scheduling;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Holds tasks and runs them in order, each once.
 */
public final class TaskRunner {
    private final ArrayDeque<Runnable> tasks;

    public TaskRunner(Runnable... tasks) {
        this.tasks = new ArrayDeque<>(Arrays.asList(tasks));
    }

    public void runTasks() {
        Runnable task;
        while ((task = next()) != null) {
            task.run();
        }
    }

    /**
     * Polling under the lock lets several threads call runTasks at once without any task running
     * twice.
     */
    private synchronized Runnable next() {
        return tasks.poll();
    }
}
