/*
 * One unsynchronized public slot; any thread-safety is up to the caller.
 */
package support;

/**
 * A mutable reference shared with a deferred task.
 */
public final class Holder {
    public Object value;
}
