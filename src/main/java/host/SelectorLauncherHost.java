/*
 * Adds nothing to SelectorLauncher; its constructor passes the executor and callback straight
 * through.
 */
package host;

import java.util.concurrent.Executor;

import result.ResultCallback;

import selector.SelectorLauncher;

/**
 * The hosted form of a selector launcher: the same executor and callback.
 */
public class SelectorLauncherHost extends SelectorLauncher {
    public SelectorLauncherHost(Executor executor, ResultCallback callback) {
        super(executor, callback);
    }
}
