package logging;

import android.util.Log;
import config.AppConfig;
import push.Logger;

/** Writes the client's messages to logcat. */
public final class LogcatLogger implements Logger {
    public final int kind;
    public final AppConfig config;

    public LogcatLogger(int kind, AppConfig config) {
        this.kind = kind;
        this.config = config;
    }

    @Override
    public void log(String message) {
        Log.d("PostHog", message);
    }
}
