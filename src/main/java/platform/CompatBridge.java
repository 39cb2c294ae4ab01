/*
 * Thin wrappers, each making exactly one version-dependent Context call.
 */
package platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The API-level specific calls of CompatUtils.
 */
public final class CompatBridge {
    private CompatBridge() {
    }

    public static void registerReceiverApi33(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // flags go straight to the platform, for example RECEIVER_EXPORTED or
        // RECEIVER_NOT_EXPORTED.
        context.registerReceiver(receiver, filter, flags);
    }

    public static void registerReceiverApi26(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // A null permission lets any sender broadcast, and a null scheduler runs onReceive on the
        // main thread.
        context.registerReceiver(receiver, filter, null, null, flags);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The started service must call startForeground soon after, or the platform raises an
        // error.
        context.startForegroundService(intent);
    }
}
