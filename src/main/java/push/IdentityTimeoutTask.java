/*
 * Timer task that fires when the push identity provider has not answered within the manager's
 * timeout. It shares the done flag with IdentityTokenCallback, so only whichever of the two flips
 * it first goes on. When it wins, it logs the timeout and hands the callback to a
 * TimeoutCallbackTask on the manager's executor, so the send proceeds without an identity token.
 */
package push;

import app.callback.TimeoutCallbackTask;
import config.AppConfig;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function1;

public final class IdentityTimeoutTask extends TimerTask {
    public final Function1 callback;
    public final AtomicBoolean done;
    public final PushIdentityManager manager;
    public final Timer timer;

    public IdentityTimeoutTask(AtomicBoolean done, PushIdentityManager pushIdentityManager, Timer timer, Function1 callback) {
        this.done = done;
        this.manager = pushIdentityManager;
        this.timer = timer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.done.compareAndSet(false, true)) {
            PushIdentityManager pushIdentityManager = this.manager;
            AppConfig appConfig = pushIdentityManager.config;
            long timeoutMs = pushIdentityManager.timeoutMs;
            appConfig.logger.log("pushIdentityProvider did not complete within " + timeoutMs + "ms; sending without identity token.");
            util.EventFileUtils.executeSafely(new TimeoutCallbackTask(9, this.callback), this.manager.executor);
        }
        // The timer is cancelled even when the token callback already won, so the timer's thread
        // is released in both cases.
        this.timer.cancel();
    }
}
