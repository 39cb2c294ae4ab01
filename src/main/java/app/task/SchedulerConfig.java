/*
 * Bundles the per-priority retry settings with the DeviceIdHelper that serves as their clock. A
 * priority that is absent from the map has no setting here.
 */
package app.task;

import java.util.Map;

import app.deviceid.DeviceIdHelper;
import priority.TaskPriority;

/** The retry setting of every priority, with the clock it is measured by. */
public class SchedulerConfig {
    public final DeviceIdHelper clock;
    public final Map<TaskPriority, PriorityConfig> values;

    public SchedulerConfig(DeviceIdHelper clock, Map<TaskPriority, PriorityConfig> values) {
        this.clock = clock;
        this.values = values;
    }
}
