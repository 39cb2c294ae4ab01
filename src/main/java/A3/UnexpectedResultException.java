/*
 * An unchecked exception with no message and no cause.
 */
package A3;

/** Thrown for a result that none of the expected cases covers. */
public final class UnexpectedResultException extends RuntimeException {
    public UnexpectedResultException() {
    }
}
