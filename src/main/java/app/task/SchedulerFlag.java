/*
 * Lists the job constraints a priority's retry setting can require; DEVICE_IDLE is the only one.
 */
package app.task;

public enum SchedulerFlag {
    DEVICE_IDLE
}
