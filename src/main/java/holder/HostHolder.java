/*
 * Carries one activity host reference, fixed at construction.
 */
package holder;

import activity.ActivityHost;

public final class HostHolder {
    public final ActivityHost host;

    public HostHolder(ActivityHost host) {
        this.host = host;
    }
}
