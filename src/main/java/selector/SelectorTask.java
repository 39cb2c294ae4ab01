/*
 * When run, hands the stored response to the launcher's callback on the calling thread; the kind
 * argument is accepted but not kept.
 */
package selector;

import request.ResponseCreator;

/**
 * Delivers a response to the launcher's callback (kind 1, the only kind used).
 */
public class SelectorTask implements Runnable {
    public final SelectorLauncher launcher;
    public final ResponseCreator response;

    public SelectorTask(SelectorLauncher launcher, ResponseCreator response, int kind) {
        this.launcher = launcher;
        this.response = response;
    }

    @Override
    public void run() {
        launcher.getCallback().onResult(response);
    }
}
