/*
 * Every call returns Unit, whatever the kind.
 */
package push;

import integrations.PushTokenHolder;
import kotlin.jvm.functions.Function1;

/**
 * A function object chosen by kind. Kind 0 takes the device token from the messaging service and
 * hands it to the holder's push registration; kind 2 is a logs-channel component that is never called.
 */
public final class PushTokenTask implements Function1 {
    public final int kind;
    public final Object target;

    public PushTokenTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        String deviceToken = (String) arg;
        // Null or blank tokens are dropped; any kind other than 0 falls through to the return.
        if (this.kind == 0 && !text.Validators.isBlank(deviceToken)) {
            ((PushTokenHolder) this.target).register(deviceToken);
        }
        return kotlin.Unit.INSTANCE;
    }
}
