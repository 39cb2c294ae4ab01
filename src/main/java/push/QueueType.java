/*
 * Selects which of two queue kinds the factory creates.
 */
package push;

/** The kinds of batch queue a queue factory builds. */
public enum QueueType {
    BATCH,
    SNAPSHOT
}
