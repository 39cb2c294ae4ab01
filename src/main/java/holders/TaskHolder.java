package holders;

/**
 * A task target that RunnableTask's kinds above 16 only check for null.
 */
public final class TaskHolder {
}
