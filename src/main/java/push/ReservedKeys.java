/*
 * A non-instantiable holder for the fixed set of reserved preference keys.
 */
package push;

import java.util.Set;

public final class ReservedKeys {
    /** Preference keys the client writes itself; register refuses them. */
    public static final Set<String> RESERVED = Set.of("distinctId", "anonymousId", "groups", "opt-out", "groupPropertiesForFlags",
            "featureFlags", "version", "build", "deviceId", "sessionReplay", "errorTracking", "capturePerformance", "surveys",
            "pushOpenedMessageIds", "pushSubscriptionRejected");

    private ReservedKeys() {
    }
}
