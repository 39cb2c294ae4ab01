/*
 * A runnable that performs one flag load on whatever thread runs it and reports the result to up
 * to two callbacks.
 */
package push;

import analytics.FeatureFlagsCallback;
import analytics.InternalFlagsCallback;
import java.util.Map;

/** Loads the flags (kind 0: the remote config first) and hands them to both callbacks. */
public final class FlagsLoadTask implements Runnable {
    public final FeatureFlags flags;
    public final InternalFlagsCallback internal;
    public final FeatureFlagsCallback callback;
    public final String distinctId;
    public final String anonymousId;
    public final Map groups;
    public final int kind;

    public FlagsLoadTask(FeatureFlags flags, InternalFlagsCallback internal, FeatureFlagsCallback callback, String distinctId,
            String anonymousId, Map groups, int kind) {
        this.flags = flags;
        this.internal = internal;
        this.callback = callback;
        this.distinctId = distinctId;
        this.anonymousId = anonymousId;
        this.groups = groups;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // Only kind 0 refreshes the remote config; a failure there skips the flag load too.
            if (kind == 0) {
                flags.loadRemoteConfig();
            }
            Map loaded = flags.load(distinctId, anonymousId, groups);
            // Either callback may be null; the internal one is told first, and both receive the
            // same copy.
            if (internal != null) {
                internal.loaded(loaded);
            }
            if (callback != null) {
                callback.loaded(loaded);
            }
        } catch (Throwable e) {
            flags.config.logger.log("Loading feature flags failed: " + e + '.');
        }
    }
}
