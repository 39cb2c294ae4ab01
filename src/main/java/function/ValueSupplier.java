/*
 * Produces a value of any type on each get call.
 */
package function;

public interface ValueSupplier {
    Object get();
}
