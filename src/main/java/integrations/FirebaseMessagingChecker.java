/*
 * Fetches the messaging token synchronously and passes it to a push task, logging failures instead
 * of throwing them.
 */
package integrations;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import config.AppConfig;
import push.PushTokenTask;

/**
 * Gets the device token from Firebase Messaging. The caller first probes className, so the app
 * runs without Firebase on the classpath.
 */
public final class FirebaseMessagingChecker implements MessagingClassLoader {
    public String className = "com.google.firebase.messaging.FirebaseMessaging";
    public final AppConfig config;

    public FirebaseMessagingChecker(AppConfig config) {
        this.config = config;
    }

    /** Waits for the token (off the main thread) and hands it to the task. */
    public void register(PushTokenTask task) {
        try {
            // Tasks.await blocks until the token task completes and throws when called on the main
            // thread; that case is caught like any other failure.
            task.invoke(Tasks.await(FirebaseMessaging.getInstance().getToken()));
        } catch (Throwable e) {
            config.logger.log("Fetching the Firebase Messaging token failed: " + e + '.');
        }
    }
}
