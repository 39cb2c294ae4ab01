package M3;

/**
 * A function of no arguments that produces a value on demand (the shape of Kotlin's Function0).
 */
public interface a_2 {
    Object a();
}
