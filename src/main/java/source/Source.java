/*
 * Holds no state; its constructor keeps neither argument.
 */
package source;

import config.AppConfig;

/** A logs-channel function over the config; no queue here calls it. */
public final class Source {
    public Source(int kind, AppConfig config) {
    }
}
