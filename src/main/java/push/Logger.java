/*
 * Declares the one-method sink that receives diagnostic text.
 */
package push;

/** Where the analytics client writes its diagnostics. */
public interface Logger {
    void log(String message);
}
