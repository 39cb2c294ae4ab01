// Stand-in for flutter_overlay_window's OverlayService (the plugin's overlay window service): it
// starts app.overlay.OverlayOrientationListener and holds only the state and handler that it uses.
package flutter.overlay.window.flutter_overlay_window;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import app.overlay.OverlayOrientationListener;

public class OverlayService extends Service {
    public Resources a;
    /** The last orientation applied. */
    public int l;
    /** How often b ran and with which orientation last, for tests. */
    public int orientationChanges;
    public int lastOrientation;
    public OverlayOrientationListener orientationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        a = getResources();
        l = a.getConfiguration().orientation;
        orientationListener = new OverlayOrientationListener(this, this);
        orientationListener.enable();
    }

    /** The real one lays the overlay window out again for the new orientation. */
    public void b(int orientation) {
        orientationChanges++;
        lastOrientation = orientation;
    }

    @Override
    public void onDestroy() {
        orientationListener.disable();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
