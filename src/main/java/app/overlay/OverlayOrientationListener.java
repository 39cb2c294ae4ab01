package app.overlay;

import android.util.Log;
import android.view.OrientationEventListener;

import flutter.overlay.window.flutter_overlay_window.OverlayService;

public final class OverlayOrientationListener extends OrientationEventListener {
    public final OverlayService overlayService;

    public OverlayOrientationListener(OverlayService overlayService, OverlayService context) {
        // The second service is the Context for sensor registration; rate 3 is
        // SensorManager.SENSOR_DELAY_NORMAL.
        super(context, 3);
        this.overlayService = overlayService;
    }

    @Override // android.view.OrientationEventListener
    public final void onOrientationChanged(int degrees) {
        // -1 is ORIENTATION_UNKNOWN, sent when the device lies nearly flat.
        if (degrees == -1) {
            return;
        }
        OverlayService overlayService = this.overlayService;
        int orientation = overlayService.a.getConfiguration().orientation;
        // Raw angles arrive constantly, so b runs only when the configuration orientation differs
        // from l, which is updated before the call.
        if (orientation != overlayService.l) {
            Log.e("OverlayService", "🔄🔄🔄 SENSOR Orientation change detected: " + orientation + " (raw degrees: " + degrees + ") 🔄🔄🔄");
            overlayService.l = orientation;
            overlayService.b(orientation);
        }
    }
}
