// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process is not on Maven
// Central): the counters and flags its delayed pause/stop runnable reads.
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    public int resumedCounter;

    public int startedCounter;

    public boolean pauseSent;

    public boolean stopSent;

    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
