/*
 * Declares capture, plus a static helper that takes a bitmask in place of explicit null arguments.
 */
package analytics;

import java.util.Date;
import java.util.Map;

/** What outside code calls to record an event. */
public interface AnalyticsInterface {
    void capture(String event, String distinctId, Map properties, Map userProperties, Map userPropertiesSetOnce, Map groups, Date timestamp);

    /** Bit i of defaultMask gives argument i (0 = event ... 5 = groups) its default, null; the timestamp is always null. */
    static void captureWithDefaults(AnalyticsInterface target, String event, String distinctId, Map properties, Map userProperties,
            Map userPropertiesSetOnce, Map groups, int defaultMask) {
        // For example, mask 6 (bits 2 and 4) sends distinctId and properties as null and keeps the
        // rest, while mask 0 passes all six arguments unchanged. Bits above 32 have no effect.
        target.capture((defaultMask & 1) != 0 ? null : event, (defaultMask & 2) != 0 ? null : distinctId,
                (defaultMask & 4) != 0 ? null : properties, (defaultMask & 8) != 0 ? null : userProperties,
                (defaultMask & 16) != 0 ? null : userPropertiesSetOnce, (defaultMask & 32) != 0 ? null : groups, null);
    }
}
