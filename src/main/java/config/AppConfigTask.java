/*
 * Supplies the logs endpoint by appending /i/v1/logs to the config's host. host is read on every
 * get, so a later change to it is reflected. The kind is not kept.
 */
package config;

import java.util.function.Supplier;

/** A value computed from the config; kind 1 is the logs endpoint URL. */
public final class AppConfigTask implements Supplier<Object> {
    public final AppConfig config;

    public AppConfigTask(AppConfig config, int kind) {
        this.config = config;
    }

    @Override
    public Object get() {
        return config.host + "/i/v1/logs";
    }
}
