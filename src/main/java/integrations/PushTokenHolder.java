/*
 * Builds its token source and a dedicated executor at construction and forwards each token to the
 * shared core's push manager.
 */
package integrations;

import analytics.AnalyticsCore;
import analytics.Integration;
import app.threading.NamedThreadFactory;
import config.AppConfig;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import push.PushIdentityManager;

/**
 * The push integration: on opt-in it fetches the device token (RunnableTask kind 6) on its own
 * thread and hands it to the core's push registration for appId.
 */
public final class PushTokenHolder implements Integration {
    public final MessagingClassLoader loader;
    public final ExecutorService executor;
    public final String appId;

    public PushTokenHolder(AppConfig config, String appId) {
        // The loader is always the Firebase checker.
        this.loader = new FirebaseMessagingChecker(config);
        // One named thread, so token work runs in order and off the caller's thread.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("PostHogPushTokenThread"));
        this.appId = appId;
    }

    public void register(String deviceToken) {
        // Read at each call; when the shared core has no push manager yet, the token is dropped
        // without a log.
        PushIdentityManager manager = AnalyticsCore.shared.pushManager;
        if (manager != null) {
            manager.registerToken(deviceToken, this.appId);
        }
    }
}
