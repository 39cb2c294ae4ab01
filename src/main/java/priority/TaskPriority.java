/*
 * Declaration order gives the ordinals DEFAULT 0, VERY_LOW 1 and HIGHEST 2, so ordinal order is
 * not priority order.
 */
package priority;

public enum TaskPriority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
