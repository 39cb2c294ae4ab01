/*
 * Runs one unregister attempt once an identity token is available, deleting the device token on
 * the server and clearing the stored intent through the manager. It acts only if the manager is
 * not mid-unregister and its stored pending unregister still equals the intent captured here, so a
 * stale callback does nothing. Failures lead to one of three outcomes: a one-time identity refresh
 * and retry on 401, dropping the intent on other final HTTP errors, or keeping it stored for a
 * later attempt.
 */
package push;

import repository.EmojiMetadataRepo;
import app.task.IdentityRetryTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class PendingUnregisterCallback implements Function1 {
    public final PendingUnregister identity;
    public final PushIdentityManager manager;
    /**
     * When true, a 401 skips the refresh-and-retry branch and the intent is kept instead.
     */
    public final boolean retryOnce;

    public PendingUnregisterCallback(PushIdentityManager pushIdentityManager, PendingUnregister pendingUnregister, boolean retryOnce) {
        this.manager = pushIdentityManager;
        this.identity = pendingUnregister;
        this.retryOnce = retryOnce;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean isHttpError;
        int status;
        Integer statusCode;
        String identityToken = (String) obj;
        PushIdentityManager pushIdentityManager = this.manager;
        PendingUnregister pendingUnregister = this.identity;
        boolean alreadyRetried = this.retryOnce;
        if (!pushIdentityManager.unregistering && Intrinsics.areEqual(pushIdentityManager.pendingUnregister(), pendingUnregister)) {
            PendingRecord pendingRecord = pushIdentityManager.pendingRecord();
            // If a pending registration exists for the same app and the intent's distinct id is
            // the current user, the intent is finished without any server call.
            if (pendingRecord != null && Intrinsics.areEqual(pendingUnregister.getDistinctId(), pushIdentityManager.identities.identity.distinctId()) && Intrinsics.areEqual(pendingUnregister.getAppId(), pendingRecord.getAppId())) {
                pushIdentityManager.finishUnregister(pendingUnregister);
            } else {
                try {
                    EmojiMetadataRepo emojiMetadataRepo = pushIdentityManager.repo;
                    String distinctId = pendingUnregister.getDistinctId();
                    String deviceToken = pendingUnregister.getDeviceToken();
                    String appId = pendingUnregister.getAppId();
                    Intrinsics.checkNotNullParameter(distinctId, "distinctId");
                    Intrinsics.checkNotNullParameter(deviceToken, "deviceToken");
                    Intrinsics.checkNotNullParameter(appId, "appId");
                    emojiMetadataRepo.deleteToken("DELETE", distinctId, deviceToken, appId, identityToken);
                    // Reached only when deleteToken returns normally; a throw skips
                    // finishUnregister and leaves the decision to the catch block.
                    pushIdentityManager.finishUnregister(pendingUnregister);
                    pushIdentityManager.config.logger.log("Push notification token unregistered successfully.");
                } catch (Throwable error) {
                    if (error instanceof EventFileException) {
                        isHttpError = true;
                    } else {
                        isHttpError = false;
                    }
                    EventFileException eventFileException = null;
                    if (isHttpError) {
                        eventFileException = (EventFileException) error;
                    }
                    if (eventFileException != null) {
                        statusCode = Integer.valueOf(eventFileException.statusCode);
                    } else {
                        statusCode = null;
                    }
                    // A 401 is retried only when an access token is configured and this is not
                    // already a retry; the cached identity token is cleared before
                    // IdentityRetryTask is queued with the same intent.
                    if (statusCode != null && statusCode.intValue() == 401 && pushIdentityManager.config.accessToken != null && !alreadyRetried) {
                        pushIdentityManager.cachedIdentityToken = null;
                        pushIdentityManager.config.logger.log("Push unregister rejected (401): refreshing identity token and retrying once.");
                        util.EventFileUtils.executeSafely(new IdentityRetryTask(pushIdentityManager, 21, pendingUnregister), pushIdentityManager.executor);
                    } else if (isHttpError && (status = ((EventFileException) error).statusCode) != 429 && (500 > status || status >= 600)) {
                        // Client errors are final; 429 and 5xx fall through to a later retry.
                        if (statusCode != null && statusCode.intValue() == 401) {
                            pushIdentityManager.config.logger.log("Push unregister failed (401): " + error + ". Keeping intent for next launch.");
                        } else {
                            pushIdentityManager.finishUnregister(pendingUnregister);
                            StringBuilder sb = new StringBuilder("Push unregister failed (status ");
                            sb.append(statusCode == null ? "none" : statusCode);
                            sb.append("): ");
                            sb.append(error);
                            sb.append(". Dropping (best-effort).");
                            pushIdentityManager.config.logger.log(sb.toString());
                        }
                    } else {
                        // Covers non-HTTP failures, 429 and 500 to 599 (for example 503); the
                        // intent is left stored for a later attempt.
                        pushIdentityManager.config.logger.log("Push unregister failed: " + error + ". Will retry on flush/next launch.");
                    }
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
