/*
 * Holds one priority's retry base delay, the cap on that delay, and the scheduler flags its jobs
 * need, all final.
 */
package app.task;

import java.util.Set;

/** Retry setting of one task priority: base delay, cap and job constraints. */
public class PriorityConfig {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set<SchedulerFlag> flags;

    public PriorityConfig(long delta, long maxAllowedDelay, Set<SchedulerFlag> flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        // The flag set is stored as passed in.
        this.flags = flags;
    }
}
