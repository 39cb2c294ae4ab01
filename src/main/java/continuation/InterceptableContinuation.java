package continuation;

import kotlin.coroutines.Continuation;

/**
 * A continuation that can be wrapped by its dispatcher.
 */
public interface InterceptableContinuation {
    // The dispatcher-wrapped continuation, or null.
    Continuation intercepted();
}
