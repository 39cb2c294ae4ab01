/*
 * Mutable settings whose defaults are enabled with a 32768-byte limit.
 */
package errortracking;

/** Whether recent steps are kept for exception events, and their size limit. */
public final class ExceptionStepsConfig {
    public boolean enabled = true;
    public int maxBytes = 32768;
}
