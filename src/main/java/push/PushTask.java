/*
 * Runnable that performs one of the manager's push maintenance steps, selected by kind. Kind 0
 * restarts identity delivery when the pending registration was delivered for a different user.
 * Kind 1 requests an identity. Kind 2 resolves a stored unregister intent, then requests an
 * identity if the registration is still undelivered for the current user and its next attempt time
 * has passed. Any other kind clears the cached identity token and the in-flight flag.
 */
package push;

import kotlin.jvm.internal.Intrinsics;

public final class PushTask implements Runnable {
    public final int kind;
    public final PushIdentityManager manager;

    public PushTask(PushIdentityManager pushIdentityManager, int i) {
        this.kind = i;
        this.manager = pushIdentityManager;
    }

    @Override
    public final void run() {
        int i = this.kind;
        PushIdentityManager pushIdentityManager = this.manager;
        switch (i) {
            case 0:
                PendingRecord pendingRecord = pushIdentityManager.pendingRecord();
                if (pendingRecord != null) {
                    String distinctId = pushIdentityManager.identities.identity.distinctId();
                    String deliveredFor = pendingRecord.getDeliveredForDistinctId();
                    // The pending token was delivered for another user: start over for the current one.
                    if (!text.Validators.isBlank(distinctId) && deliveredFor != null && !deliveredFor.equals(distinctId)) {
                        // Retry count, next attempt time and both request flags are reset before
                        // requestIdentity(true), so state left from the previous user's attempts
                        // does not carry over.
                        pushIdentityManager.retryCount = 0;
                        pushIdentityManager.nextAttemptAt = 0L;
                        pushIdentityManager.identityRequested = false;
                        pushIdentityManager.inFlight = false;
                        pushIdentityManager.requestIdentity(true);
                    }
                }
                return;
            case 1:
                pushIdentityManager.requestIdentity(false);
                return;
            case 2:
                PendingUnregister pendingUnregister = pushIdentityManager.pendingUnregister();
                if (pendingUnregister != null) {
                    PendingRecord pendingRecord2 = pushIdentityManager.pendingRecord();
                    // Same check as in PendingUnregisterCallback: a pending registration for the
                    // current user and the same app finishes the intent without a server call;
                    // otherwise retryUnregister runs with retryOnce false.
                    if (pendingRecord2 != null && Intrinsics.areEqual(pendingUnregister.getDistinctId(), pushIdentityManager.identities.identity.distinctId()) && Intrinsics.areEqual(pendingUnregister.getAppId(), pendingRecord2.getAppId())) {
                        pushIdentityManager.finishUnregister(pendingUnregister);
                    } else {
                        pushIdentityManager.retryUnregister(pendingUnregister, false);
                    }
                }
                PendingRecord pendingRecord3 = pushIdentityManager.pendingRecord();
                // A null deliveredForDistinctId, or one naming a user other than the current one,
                // means the registration still has to be sent.
                if (pendingRecord3 != null && (pendingRecord3.getDeliveredForDistinctId() == null || !Intrinsics.areEqual(pendingRecord3.getDeliveredForDistinctId(), pushIdentityManager.identities.identity.distinctId()))) {
                    // nextAttemptAt is compared with the config clock in milliseconds; the 0 set
                    // in kind 0 makes the request due at once.
                    if (pushIdentityManager.config.clock.nowMillis() >= pushIdentityManager.nextAttemptAt) {
                        pushIdentityManager.requestIdentity(false);
                        return;
                    }
                    return;
                }
                return;
            default:
                pushIdentityManager.cachedIdentityToken = null;
                pushIdentityManager.inFlight = false;
                return;
        }
    }
}
