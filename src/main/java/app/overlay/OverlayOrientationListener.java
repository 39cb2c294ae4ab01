/*
 * Listens for device rotation sensor events on behalf of an overlay service. Once a rotation angle
 * is known, it compares the service's current configuration orientation with the value held in the
 * service's l field. Only when they differ does it store the new value and call b on the service.
 */
package app.overlay;

import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import flutter.overlay.window.flutter_overlay_window.OverlayService;

public final class OverlayOrientationListener extends OrientationEventListener {
    public final OverlayService overlayService;

    /**
     * Sensor updates are requested at SENSOR_DELAY_NORMAL, and events arrive only after enable is
     * called on this listener.
     */
    public OverlayOrientationListener(OverlayService overlayService, OverlayService context) {
        // The second service is the Context for sensor registration.
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.overlayService = overlayService;
    }

    @Override // android.view.OrientationEventListener
    public final void onOrientationChanged(int degrees) {
        // ORIENTATION_UNKNOWN is sent when the device lies nearly flat.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        OverlayService overlayService = this.overlayService;
        // Raw degrees appear only in the log; the decision rests on the configuration orientation,
        // so sensor events that leave it unchanged trigger nothing.
        int orientation = overlayService.a.getConfiguration().orientation;
        if (orientation != overlayService.l) {
            Log.e("OverlayService", "🔄🔄🔄 SENSOR Orientation change detected: " + orientation + " (raw degrees: " + degrees + ") 🔄🔄🔄");
            // Storing the value before calling b means a repeated event with the same orientation
            // is skipped.
            overlayService.l = orientation;
            overlayService.b(orientation);
        }
    }
}
