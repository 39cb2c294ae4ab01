package M3;

/**
 * A function of one argument (the shape of Kotlin's Function1).
 */
public interface l_2 {
    Object c(Object arg);
}
