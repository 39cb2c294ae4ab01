/*
 * Receives the identity token from the push identity provider and, if it arrives before the
 * timeout, queues a SendTask carrying that token, the device token, the app id and the caller's
 * callback on the manager's executor. The done flag is shared with IdentityTimeoutTask, and the
 * compareAndSet lets only the first of the two act. A token arriving after the timeout is
 * therefore ignored.
 */
package push;

import app.send.SendTask;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function1;

public final class IdentityTokenCallback implements Function1 {
    public final String appId;
    public final Function1 callback;
    public final AtomicBoolean done;
    public final String deviceToken;
    public final PushIdentityManager manager;
    public final Timer timer;

    public IdentityTokenCallback(AtomicBoolean done, Timer timer, PushIdentityManager pushIdentityManager, String deviceToken, String appId, Function1 callback) {
        this.done = done;
        this.timer = timer;
        this.manager = pushIdentityManager;
        this.deviceToken = deviceToken;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        String identityToken = (String) obj;
        if (this.done.compareAndSet(false, true)) {
            // Stops the timeout task from firing; even if it already runs, its compareAndSet on
            // done now fails.
            this.timer.cancel();
            PushIdentityManager pushIdentityManager = this.manager;
            ExecutorService executor = pushIdentityManager.executor;
            util.EventFileUtils.executeSafely(new SendTask(identityToken, pushIdentityManager, this.deviceToken, this.appId, this.callback, 1), executor);
        }
        return kotlin.Unit.INSTANCE;
    }
}
