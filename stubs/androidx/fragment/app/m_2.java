// Stand-in for an obfuscated androidx.fragment class: holds the transition helper in f.
package androidx.fragment.app;

import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public class m_2 {
    public final Transitions f = new Transitions();

    /** The fragment transition helper (FragmentTransitionImpl's role). */
    public static class Transitions {
        // Starts a delayed transition on the container.
        public void c(ViewGroup sceneRoot, Object transition) {
            TransitionManager.beginDelayedTransition(sceneRoot, (Transition) transition);
        }
    }
}
