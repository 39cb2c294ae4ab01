/*
 * Passes host, response and kind unchanged to SelectorTask and adds no behavior.
 */
package host;

import request.ResponseCreator;

import selector.SelectorTask;

public class SelectorHostTask extends SelectorTask {
    public SelectorHostTask(SelectorLauncherHost host, ResponseCreator response, int kind) {
        super(host, response, kind);
    }
}
