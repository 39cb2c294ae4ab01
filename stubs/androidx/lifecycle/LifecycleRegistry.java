// Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime is not on Maven Central),
// over the real Lifecycle of lifecycle-common.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    private final List<LifecycleObserver> observers = new ArrayList<>();

    private final LifecycleOwner owner;

    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Only stores the observer, unlike androidx's LifecycleRegistry, which at once sends it
        // the events up to the current state.
        observers.add(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    // Moves to the event's target state and tells the event observers.
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            }
        }
    }
}
