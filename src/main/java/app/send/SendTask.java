/*
 * A Runnable that caches a non-blank identity token, along with the current distinct id and the
 * app id. It then always invokes the callback with the token as given, even when that token is
 * null or blank. deviceToken and kind are not stored.
 */
package app.send;

import push.CachedIdentityToken;
import push.PushIdentityManager;
import text.Validators;
import kotlin.jvm.functions.Function1;

/**
 * Kind 1: on the push executor, caches the identity token the provider returned for the current
 * user, then hands it to the callback that sends the request.
 */
public final class SendTask implements Runnable {
    public final String identityToken;
    public final PushIdentityManager manager;
    public final String appId;
    public final Function1 callback;

    public SendTask(String identityToken, PushIdentityManager manager, String deviceToken, String appId, Function1 callback, int kind) {
        this.identityToken = identityToken;
        this.manager = manager;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String token = this.identityToken;
        // A null or blank token leaves any earlier cached token in place instead of clearing it.
        if (token != null && !Validators.isBlank(token)) {
            // The distinct id is read through the manager's identities at run time, so it names
            // the user current when the task runs, not when it was created.
            this.manager.cachedIdentityToken = new CachedIdentityToken(token, this.manager.identities.identity.distinctId(), this.appId);
        }
        this.callback.invoke(token);
    }
}
