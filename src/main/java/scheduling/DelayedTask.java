/*
 * Declares one parameterless action with no result.
 */
package scheduling;

/**
 * An action performed after a delay.
 */
public interface DelayedTask {
    void perform();
}
