/*
 * Exercises DispatchTask and ViewDispatchTask, which choose their work from an integer kind given
 * to the constructor and do it only when get() is called. get() returns either Unit.INSTANCE or a
 * computed value. Selector outcomes go to an Executor that only appends to a list, so a test can
 * show that nothing reaches the shared ResultCallback until that list is drained. Other kinds
 * cover handing a held value to a Callback, the preferences file path under the files dir, passing
 * a listener to a host, starting a transition on a container, and decoding a plugin request.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import activity.ActivityHost;

import android.content.Context;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.m_2;

import credentials.CredentialException;
import credentials.SelectorException;

import function.Callback;

import holder.HostHolder;

import host.SelectorLauncherHost;

import io.flutter.embedding.android.b_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;

import model.Payload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.ListSource;
import plugin.PluginHolder;
import plugin.Request;

import request.RequestHandle;
import request.RequestOptions;
import request.ResponseCreator;

import result.ResultCallback;

import selector.SelectorLauncher;

import storage.StorageSpec;

import support.ContinuationBase;
import support.Holder;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    /**
     * The Robolectric application context, whose files dir the storage kind builds its path from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so both lists start empty in every test and fill
     * in the order the callback is invoked.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Object> errors = new ArrayList<>();
    /**
     * Splits outcomes into results and errors, so a test can check each sequence and its order
     * separately.
     */
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(Object result) {
            results.add(result);
        }

        @Override
        public void onError(CredentialException error) {
            errors.add(error);
        }
    };

    /**
     * Both a ContinuationBase and a Callback, the only shape the two-argument DispatchTask
     * constructor accepts; a bare Callback fails in that constructor.
     */
    static final class Sink extends ContinuationBase implements Callback {
        Object got;

        Sink() {
            super(1);
        }

        @Override
        public void accept(Object value) {
            // Keeps only the last value passed in, which is all the test compares.
            got = value;
        }
    }

    @Test
    public void heldValueReachesItsCallback() {
        Holder holder = new Holder();
        holder.value = "v";
        Sink sink = new Sink();
        // get() hands holder.value to the sink and returns Unit.INSTANCE rather than the value.
        assertSame(Unit.INSTANCE, new DispatchTask(sink, holder).get());
        assertEquals("v", sink.got);
        // A lambda is a Callback but not a ContinuationBase, so the constructor throws
        // ClassCastException before get() is ever reached.
        assertThrows(ClassCastException.class, () -> new DispatchTask(value -> { }, holder));
    }

    @Test
    public void selectorOutcomesRunOnTheLauncherExecutorAfterGetReturns() {
        // Runnables are stored here instead of being run, which defers every delivery until the
        // forEach below.
        List<Runnable> queued = new ArrayList<>();
        SelectorLauncher launcher = new SelectorLauncher(queued::add, callback);
        SelectorLauncherHost host = new SelectorLauncherHost(queued::add, callback);
        Payload payload = new Payload();
        Holder holder = new Holder();
        holder.value = new SelectorException("held");
        ResponseCreator response = new ResponseCreator();
        RequestOptions options = new RequestOptions("options");
        RequestHandle handle = new RequestHandle("handle");
        // Kind v reads args[v - 1], so kinds 1 to 4 and 5 to 8 get the same four inputs and kind 9
        // gets the handle. For example, v = 2 takes holder, and later the held SelectorException
        // lands in errors.
        Object[] args = {payload, holder, response, options, payload, holder, response, options, handle};
        for (int v = 1; v <= 9; v++) {
            // The launcher takes kinds up to 4 and the host takes kinds 5 and up; each get() only
            // queues its work.
            assertSame(Unit.INSTANCE, new DispatchTask(v <= 4 ? launcher : host, v, args[v - 1]).get());
        }
        // Kind 0 of ViewDispatchTask queues a success carrying "signed" on the same executor.
        assertSame(Unit.INSTANCE, new ViewDispatchTask((Executor) queued::add, callback, "signed", 0).get());
        // get() has returned for all ten tasks, yet the callback has not run once.
        assertTrue(results.isEmpty() && errors.isEmpty());
        // That is 9 DispatchTask deliveries plus 1 from ViewDispatchTask.
        assertEquals(10, queued.size());
        // Draining in insertion order makes both lists follow the order of the kinds.
        queued.forEach(Runnable::run);
        // Kinds 1, 3, 5 and 7 deliver results; kinds 2, 4, 6, 8 and 9 deliver errors.
        assertEquals(Arrays.asList(payload, response, payload, response, "signed"), results);
        assertEquals(Arrays.asList(holder.value, options, holder.value, options, handle), errors);
        // A receiver of the wrong kind fails only in get().
        assertThrows(ClassCastException.class, new DispatchTask(launcher, 5, payload)::get);
    }

    @Test
    public void dataStoreFileIsUnderFilesDir() {
        // Kind 10 resolves datastore/FlutterSharedPreferences.preferences_pb under the files dir.
        assertEquals(new File(context.getFilesDir(), "datastore/FlutterSharedPreferences.preferences_pb"),
                new DispatchTask(context, 10, new StorageSpec()).get());
        // A null StorageSpec passes the constructor and fails only inside get().
        assertThrows(NullPointerException.class, () -> new DispatchTask(context, 10, null).get());
    }

    @Test
    public void otherVariantsHandTheListenerToTheHost() {
        // Collects every listener that HostHolder's consumer receives.
        List<b_2> handled = new ArrayList<>();
        HostHolder holder = new HostHolder(handled::add);
        b_2 listener = new b_2();
        // Kind 11 passes the listener to the host exactly once.
        assertSame(Unit.INSTANCE, new DispatchTask(holder, 11, listener).get());
        assertEquals(Arrays.asList(listener), handled);
    }

    @Test
    public void fragmentTransitionStartsOnItsContainer() {
        FrameLayout container = new FrameLayout(context);
        View child = new View(context);
        container.addView(child);
        container.layout(0, 0, 100, 100);
        List<View> captured = new ArrayList<>();
        // Records each view whose start values are captured and ignores end values; that is enough
        // to show the transition began.
        Transition transition = new Transition() {
            @Override
            public void captureStartValues(TransitionValues values) {
                captured.add(values.view);
            }

            @Override
            public void captureEndValues(TransitionValues values) {
            }
        };
        // Kind 1 with a container and a transition returns Unit.INSTANCE.
        assertSame(Unit.INSTANCE, new ViewDispatchTask(new m_2(), container, transition, 1).get());
        // The transition captured the start values of the container's views.
        assertTrue(captured.contains(child));
    }

    @Test
    public void pluginRequestIsDecodedWithTheHolderDecoder() {
        // The decoder receives this list and appends its string form, "[x]".
        ListSource items = () -> Arrays.asList("x");
        // The decoder reads the whole stream and appends the list, so "abc" with ["x"] gives
        // "abc[x]".
        PluginHolder holder = new PluginHolder((in, list) -> new String(((ByteArrayInputStream) in).readAllBytes()) + list);
        assertEquals("abc[x]", new ViewDispatchTask(holder, items, new Request(new ByteArrayInputStream("abc".getBytes())), 2).get());
        ByteArrayInputStream unread = new ByteArrayInputStream(new byte[] {1});
        // A PluginHolder with no decoder makes get() throw NullPointerException.
        assertThrows(NullPointerException.class, new ViewDispatchTask(new PluginHolder(null), items, new Request(unread), 2)::get);
        // The single byte is still unread, so the failure happens before the request stream is
        // touched.
        assertEquals(1, unread.available());
    }
}
