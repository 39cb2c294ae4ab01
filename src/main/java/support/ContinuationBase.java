/*
 * An abstract base whose constructor takes an arity but stores nothing.
 */
package support;

/**
 * Base of the function objects; the constructor is given the number of arguments they take.
 */
public abstract class ContinuationBase {
    protected ContinuationBase(int arity) {
    }
}
