/*
 * Builds the path of one of two pending-state files under storageDir/push/storageKey: kind 0 gives
 * push_subscription.pending, and any other kind gives push_subscription.unregister.pending. Both
 * kinds return null when no storage directory is configured, so callers must handle the case
 * without persistence.
 */
package push;

import java.io.File;
import kotlin.jvm.functions.Function0;

public final class PendingFileSupplier implements Function0 {
    public final int kind;
    public final PushIdentityManager manager;

    public PendingFileSupplier(PushIdentityManager pushIdentityManager, int i) {
        this.kind = i;
        this.manager = pushIdentityManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                String storageDir = this.manager.config.storageDir;
                if (storageDir == null) {
                    return null;
                }
                return new File(new File(new File(storageDir, "push"), this.manager.config.storageKey), "push_subscription.pending");
            }
            default: {
                String storageDir = this.manager.config.storageDir;
                if (storageDir == null) {
                    return null;
                }
                // Every kind other than 0 lands here; for example, kind 1 gives
                // storageDir/push/storageKey/push_subscription.unregister.pending.
                return new File(new File(new File(storageDir, "push"), this.manager.config.storageKey), "push_subscription.unregister.pending");
            }
        }
    }
}
