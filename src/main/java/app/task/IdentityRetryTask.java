/*
 * Defers one callback until an executor runs it. The constructor records a receiver, a kind and an
 * argument. run casts the receiver and argument to the types that kind implies and makes exactly
 * one call. Kinds 3 to 10 hand a result or a CredentialException to a callback, and kinds 20 and
 * 21 drive push unregistration. Any other kind makes run return without doing anything.
 */
package app.task;

import credentials.CredentialException;

import result.ResultCallback;

import selector.SelectorLauncher;

import support.Holder;

/**
 * A deferred callback, chosen by {@link #kind}, that runs on the executor of its receiver.
 */
public final class IdentityRetryTask implements Runnable {
    public final Object receiver;
    public final int kind;
    public final Object argument;

    public IdentityRetryTask(Object receiver, int kind, Object argument) {
        this.receiver = receiver;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        // A receiver or argument of the wrong type for its kind fails with a ClassCastException
        // only when the task runs, not when it is built.
        switch (kind) {
            case 3:
                ((ResultCallback) receiver).onResult(argument);
                return;
            // 4 to 6 come from a SelectorLauncher, 7 to 10 from a SelectorLauncherHost.
            case 4:
            case 7:
                ((SelectorLauncher) receiver).getCallback().onResult(argument);
                return;
            // For these kinds the error arrives boxed: the argument is a Holder, and its value
            // field carries the CredentialException.
            case 5:
            case 8:
                ((SelectorLauncher) receiver).getCallback().onError((CredentialException) ((Holder) argument).value);
                return;
            case 6:
            case 9:
            case 10:
                ((SelectorLauncher) receiver).getCallback().onError((CredentialException) argument);
                return;
            // 20: after reset, the push token moves from the old distinct id to the new one.
            case 20:
                ((push.PushIdentityManager) receiver).unregisterFor((String) argument);
                return;
            // 21: the single retry of an unregister after a 401.
            case 21:
                ((push.PushIdentityManager) receiver).retryUnregister((push.PendingUnregister) argument, true);
                return;
        }
    }
}
