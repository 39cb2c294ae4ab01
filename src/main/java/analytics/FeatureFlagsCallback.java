/*
 * Receives the flags as a plain Map; registerFlagsCallback passes a copy.
 */
package analytics;

import java.util.Map;

/** Called after feature flags have loaded. */
public interface FeatureFlagsCallback {
    void loaded(Map flags);
}
