/*
 * Creates an OverlayService and checks that its orientation listener counts only real changes of
 * configuration orientation: an angle read while the orientation is unchanged, or -1, adds
 * nothing, and two landscape angles count once.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import flutter.overlay.window.flutter_overlay_window.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayOrientationListenerTest {
    @Test
    public void relaysOnlyRealOrientationChanges() {
        OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
        OverlayOrientationListener listener = service.orientationListener;
        // The configuration is still at its starting orientation here, so this angle changes
        // nothing.
        listener.onOrientationChanged(10);
        // Switches the configuration to landscape, which the next real angle will notice.
        RuntimeEnvironment.setQualifiers("+land");
        // -1 is ignored even though the orientation has just changed.
        listener.onOrientationChanged(-1);
        assertEquals(0, service.orientationChanges);
        listener.onOrientationChanged(90);
        // The orientation is already landscape, so 95 does not count again.
        listener.onOrientationChanged(95);
        assertEquals(1, service.orientationChanges);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.lastOrientation);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.l);
    }
}
