package source;

import config.AppConfig;

/** A logs-channel function over the config. */
public final class Source {
    public final int kind;
    public final AppConfig config;

    public Source(int kind, AppConfig config) {
        this.kind = kind;
        this.config = config;
    }
}
