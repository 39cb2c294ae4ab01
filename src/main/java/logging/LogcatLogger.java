/*
 * Writes every message at debug level under one fixed tag; the constructor stores nothing.
 */
package logging;

import android.util.Log;
import config.AppConfig;
import push.Logger;

/** Writes the client's messages to logcat. */
public final class LogcatLogger implements Logger {
    public LogcatLogger(int kind, AppConfig config) {
    }

    @Override
    public void log(String message) {
        Log.d("PostHog", message);
    }
}
