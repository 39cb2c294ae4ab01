package support;

/**
 * Base of the function objects; keeps the number of arguments they take.
 */
public abstract class ContinuationBase {
    public final int arity;

    protected ContinuationBase(int arity) {
        this.arity = arity;
    }
}
