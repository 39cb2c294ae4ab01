package push;

/**
 * Has no state of its own; the subclass fixes the type argument to PendingRecord.
 */
public final class PendingRecordQueueTypeToken extends E2.a_2<PendingRecord> {
}
