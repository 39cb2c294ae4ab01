// Stand-in for flutter_overlay_window's OverlayService (the plugin's overlay window service): only
// the orientation state and handler that app.overlay.OverlayOrientationListener uses.
package flutter.overlay.window.flutter_overlay_window;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

public class OverlayService extends Service {
    public Resources a;
    /** The last orientation applied. */
    public int l;
    /** How often b ran and with which orientation last, for tests. */
    public int orientationChanges;
    public int lastOrientation;

    @Override
    public void onCreate() {
        super.onCreate();
        a = getResources();
        l = a.getConfiguration().orientation;
    }

    /** The real one lays the overlay window out again for the new orientation. */
    public void b(int orientation) {
        orientationChanges++;
        lastOrientation = orientation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
