/*
 * Deferred action that, when get() is called, runs one of several fixed jobs chosen by an integer
 * variant and casts its stored receiver and argument to the types that variant expects. Variant 0
 * passes a Holder's value to a callback. Variants 1 to 4 submit a task to a SelectorLauncher's
 * executor, and variants 5 to 9 do the same for a SelectorLauncherHost. Variant 10 builds a file
 * path, and any other value forwards to an ActivityHost. Every branch returns Unit except variant
 * 10, which returns the File.
 */
package app.dispatch;

import activity.ActivityHost;

import android.content.Context;

import kotlin.Unit;

import function.Callback;
import function.ValueSupplier;

import holder.HostHolder;

import host.SelectorHostTask;
import host.SelectorLauncherHost;

import java.io.File;

import model.Payload;

import request.RequestHandle;
import request.RequestOptions;
import request.ResponseCreator;

import selector.SelectorLauncher;
import selector.SelectorTask;

import storage.StorageSpec;

import support.ContinuationBase;
import support.Holder;
import checks.ParamChecks;

import app.task.IdentityRetryTask;

/**
 * Deferred action whose work is chosen by {@link #variant}; most variants hand a task
 * to the executor of the receiver.
 */
public final class DispatchTask extends ContinuationBase implements ValueSupplier {
    /**
     * Picks the branch in get(). A receiver or argument of the wrong type for that branch fails
     * with ClassCastException only when get() runs, not at construction.
     */
    public final int variant;
    /**
     * Typed per variant: callback, launcher, launcher host, Context or HostHolder.
     */
    public final Object receiver;
    public final Object argument;

    /**
     * Always variant 0, so get() later hands the holder's current value to the callback.
     */
    public DispatchTask(Callback callback, Holder holder) {
        super(0);
        this.variant = 0;
        this.receiver = (ContinuationBase) callback;
        this.argument = holder;
    }

    public DispatchTask(Object receiver, int variant, Object argument) {
        super(0);
        this.variant = variant;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object get() {
        switch (this.variant) {
            case 0:
                {
                    Object v = ((Holder) this.argument).value;
                    ((Callback) (ContinuationBase) this.receiver).accept(v);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    SelectorLauncher launcher = (SelectorLauncher) this.receiver;
                    // The task is only submitted, so whether it has run when get() returns depends
                    // on the executor. Variants 1 to 4 and 5 to 9 each pass a distinct number, 4
                    // to 10, to IdentityRetryTask.
                    launcher.executor().execute(new IdentityRetryTask(launcher, 4, (Payload) this.argument));
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    SelectorLauncher launcher = (SelectorLauncher) this.receiver;
                    launcher.executor().execute(new IdentityRetryTask(launcher, 5, (Holder) this.argument));
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    SelectorLauncher launcher = (SelectorLauncher) this.receiver;
                    // Variants 3 and 7 submit a selector task carrying the ResponseCreator instead
                    // of an IdentityRetryTask.
                    launcher.executor().execute(new SelectorTask(launcher, (ResponseCreator) this.argument, 1));
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    SelectorLauncher launcher = (SelectorLauncher) this.receiver;
                    launcher.executor().execute(new IdentityRetryTask(launcher, 6, (RequestOptions) this.argument));
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    SelectorLauncherHost host = (SelectorLauncherHost) this.receiver;
                    host.executor().execute(new IdentityRetryTask(host, 7, (Payload) this.argument));
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    SelectorLauncherHost host = (SelectorLauncherHost) this.receiver;
                    host.executor().execute(new IdentityRetryTask(host, 8, (Holder) this.argument));
                    return Unit.INSTANCE;
                }
            case 7:
                {
                    SelectorLauncherHost host = (SelectorLauncherHost) this.receiver;
                    host.executor().execute(new SelectorHostTask(host, (ResponseCreator) this.argument, 1));
                    return Unit.INSTANCE;
                }
            case 8:
                {
                    SelectorLauncherHost host = (SelectorLauncherHost) this.receiver;
                    host.executor().execute(new IdentityRetryTask(host, 9, (RequestOptions) this.argument));
                    return Unit.INSTANCE;
                }
            case 9:
                {
                    SelectorLauncherHost host = (SelectorLauncherHost) this.receiver;
                    host.executor().execute(new IdentityRetryTask(host, 10, (RequestHandle) this.argument));
                    return Unit.INSTANCE;
                }
            case 10:
                {
                    // Location of the preferences data store file
                    Context context = (Context) this.receiver;
                    ((StorageSpec) this.argument).getClass();
                    // Resolves to filesDir/datastore/FlutterSharedPreferences.preferences_pb under
                    // the application context, not the given context. A null StorageSpec throws
                    // NullPointerException at the getClass call above.
                    String string = "FlutterSharedPreferences".concat(".preferences_pb");
                    ParamChecks.checkParam("fileName", string);
                    return new File(context.getApplicationContext().getFilesDir(), "datastore/".concat(string));
                }
            // Any variant outside 0 to 10, including negative ones, ends up here.
            default:
                ((ActivityHost) ((HostHolder) this.receiver).host).handleListener((io.flutter.embedding.android.b_2) this.argument);
                return Unit.INSTANCE;
        }
    }
}
