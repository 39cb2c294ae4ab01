/*
 * Looks up the system NotificationManager once, at construction, and keeps it in a public field.
 */
package coreapp;

import android.app.NotificationManager;
import android.content.Context;

public final class NotifierWrapper {
    public final NotificationManager manager;

    public NotifierWrapper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
