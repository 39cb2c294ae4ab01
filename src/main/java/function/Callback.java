/*
 * Takes a value of any type and returns nothing.
 */
package function;

public interface Callback {
    void accept(Object value);
}
