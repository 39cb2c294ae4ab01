/*
 * A ContentObserver that re-runs DeviceIdHelper.queryIdentifier with the stored type on every
 * change notification, whether or not the change is its own. type keeps its default 0 unless it is
 * set before a change arrives, and the helper field is not read here.
 */
package app.deviceid;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the Vivo identifier provider and re-queries its type when it changes, so the cached
 * DeviceIdHelper.oaid follows the provider.
 */
public class IdentifierObserver extends ContentObserver {
    public DeviceIdHelper helper;
    public int type;

    public IdentifierObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        DeviceIdHelper.queryIdentifier(type);
    }
}
