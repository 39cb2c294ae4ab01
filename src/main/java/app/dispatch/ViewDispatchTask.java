/*
 * Deferred action with three branches chosen by variant. Variant 0 submits an IdentityRetryTask
 * built from the second and third objects to the Executor held in first. Variant 1 forwards a
 * ViewGroup and a value to a member of first. Any other value decodes a request's stream with a
 * plugin's decoder. Only the decode branch returns a computed value; the others return Unit.
 */
package app.dispatch;

import android.view.ViewGroup;

import codec.Decoder;

import kotlin.Unit;

import function.ValueSupplier;

import java.util.List;
import java.util.concurrent.Executor;

import result.ResultCallback;

import plugin.ListSource;
import plugin.PluginHolder;
import plugin.Request;

import support.ContinuationBase;
import checks.ParamChecks;

import app.task.IdentityRetryTask;

public final class ViewDispatchTask extends ContinuationBase implements ValueSupplier {
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;

    public ViewDispatchTask(Object first, Object second, Object third, int variant) {
        super(0);
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object get() {
        switch (this.variant) {
            case 0:
                {
                    // Mode 3 is passed with the callback and the third object; execution timing is
                    // up to the executor.
                    IdentityRetryTask signResultProxy = new IdentityRetryTask((ResultCallback) this.second, 3, this.third);
                    ((Executor) this.first).execute(signResultProxy);
                    return Unit.INSTANCE;
                }
            case 1:
                ((androidx.fragment.app.m_2) this.first).f.c((ViewGroup) this.second, this.third);
                return Unit.INSTANCE;
            default:
                {
                    Decoder decoder = ((PluginHolder) this.first).decoder;
                    // The decoder must be set; checkNotNull fails before the item list or stream
                    // is touched.
                    ParamChecks.checkNotNull(decoder);
                    List list = ((ListSource) this.second).items();
                    // Returns whatever the decoder produces from the request's source stream and
                    // the current item list.
                    return decoder.decode(((Request) this.third).source.stream, list);
                }
        }
    }
}
