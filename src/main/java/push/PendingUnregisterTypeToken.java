package push;

/**
 * Has no state of its own; the subclass fixes the type argument to PendingUnregister.
 */
public final class PendingUnregisterTypeToken extends E2.a_2<PendingUnregister> {
}
