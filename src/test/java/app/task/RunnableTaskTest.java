/*
 * Drives RunnableTask, which picks an action from an int kind and a target object and performs it
 * synchronously in run(). Each test builds a target for one or more kinds, runs it through the run
 * helper, and checks what landed in the shared log or on the target's own fields. Covers queued
 * work, selector failure callbacks, emoji font loading through a test ContentProvider, caching the
 * network operator, delayed and chained tasks, activity hooks, process lifecycle counters, a job
 * waiter that polls on the main looper, and type checks on the target.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

import app.deviceid.DeviceIdHelper;
import compat.FontLoadCallback;
import credentials.CredentialException;
import emoji.FontLoadTask;
import host.SelectorLauncherHost;
import integrations.ContextInfoHolder;
import io.flutter.plugin.platform.PlatformViewsController;
import jobs.JobWaiter;
import messaging.MessagingTask;
import metadata.EmojiMetadataRepo;
import result.ResultCallback;
import scheduling.TaskRunner;
import selector.SelectorLauncher;
import work.TaskQueue;

@RunWith(RobolectricTestRunner.class)
public class RunnableTaskTest {
    /**
     * Side effects in the order they happened; JUnit gives each test a new instance, so the log
     * starts empty.
     */
    private final List<Object> log = new ArrayList<>();

    /**
     * Builds and runs the task on the calling thread, so every effect is visible once this
     * returns.
     */
    private void run(int kind, Object target) {
        new RunnableTask(kind, target).run();
    }

    @Test
    public void queuedTaskIsHandedToItsQueueOnce() {
        // The TaskQueue's executor runs work inline, so "work" is logged by the time kind 0
        // returns.
        run(0, new QueuedTask(new TaskQueue(Runnable::run), () -> log.add("work")));
        assertEquals(Arrays.asList("work"), log);
        // Kind 0 with a null target throws NullPointerException.
        assertThrows(NullPointerException.class, () -> run(0, null));
    }

    @Test
    public void callbacksGetNullOrTheSelectorError() {
        // Logs the result itself on success and only the message on failure, which keeps the
        // comparison to plain strings.
        ResultCallback callback = new ResultCallback() {
            @Override public void onResult(Object result) { log.add(result); }
            @Override public void onError(CredentialException e) { log.add(e.getMessage()); }
        };
        // Kind 1 reports a null result to the callback.
        run(1, callback);
        // Kinds 2 and 3 report a CredentialException carrying the hint, through the inline
        // executor.
        run(2, new SelectorLauncher(Runnable::run, callback));
        run(3, new SelectorLauncherHost(Runnable::run, callback));
        String hint = "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.";
        assertEquals(Arrays.asList(null, hint, hint), log);
    }

    /**
     * Serves one row with _id 1, file_id 1 and the chosen result_code, and opens the static file
     * read-only for any uri; loadFont sets both statics before each load.
     */
    public static class FontProvider extends ContentProvider {
        static int resultCode;
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "file_id", "result_code"});
            c.addRow(new Object[] {1, 1, resultCode});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes the font bytes to files/emoji.ttf, registers FontProvider under "fonts.test", and
     * runs kind 4 on a FontLoadTask whose callback logs a repo or a Throwable. Whatever the
     * outcome, it checks that the task has dropped its callback and closed every trace section.
     */
    private FontLoadTask loadFont(byte[] font, int resultCode) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FontProvider.file = new File(context.getFilesDir(), "emoji.ttf");
        FontProvider.resultCode = resultCode;
        try (FileOutputStream out = new FileOutputStream(FontProvider.file)) {
            out.write(font);
        }
        Robolectric.setupContentProvider(FontProvider.class, "fonts.test");
        FontLoadTask task = new FontLoadTask(context, new DeviceIdHelper(0), "fonts.test", "emoji",
            new FontLoadCallback() {
                @Override public void onLoaded(EmojiMetadataRepo repo) { log.add(repo); }
                @Override public void onFailed(Throwable t) { log.add(t); }
            });
        run(4, task);
        // The callback field is null afterwards on both the success path and the failure path.
        assertNull(task.callback);
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        return task;
    }

    @Test
    public void emojiFontLoadsOrFails() throws Exception {
        // sfnt header with one meta table whose Emji map holds a MetadataList: version 3, one
        // item with id 7 for U+1F600.
        ByteBuffer b = ByteBuffer.allocate(128);
        b.putInt(0x00010000).putShort((short) 1).position(12);
        b.putInt(0x6d657461).putInt(0).putInt(28).putInt(100);
        b.putInt(1).putInt(0).putInt(0).putInt(1).putInt(0x456d6a69).putInt(28).putInt(72);
        b.order(ByteOrder.LITTLE_ENDIAN);
        int o = 56;
        b.putInt(o, 12).putShort(o + 4, (short) 8).putShort(o + 6, (short) 12)
            .putShort(o + 8, (short) 4).putShort(o + 10, (short) 8).putInt(o + 12, 8)
            .putInt(o + 16, 3).putInt(o + 20, 4).putInt(o + 24, 1).putInt(o + 28, 24)
            .putShort(o + 32, (short) 18).putShort(o + 34, (short) 12).putShort(o + 36, (short) 4)
            .putShort(o + 48, (short) 8).putInt(o + 52, 20).putInt(o + 56, 7).putInt(o + 60, 4)
            .putInt(o + 64, 1).putInt(o + 68, 0x1F600);
        // Result code 0 with a well-formed font logs one EmojiMetadataRepo at index 0.
        loadFont(b.array(), 0);
        EmojiMetadataRepo repo = (EmojiMetadataRepo) log.get(0);
        assertNotNull(repo.typeface);
        assertEquals(3, repo.version);
        // The key is the UTF-16 surrogate pair for U+1F600, so ids are looked up by string rather
        // than by code point.
        assertEquals(Integer.valueOf(7), repo.ids.get("\uD83D\uDE00"));
        // These trace sections were opened and closed while the typeface and metadata repo were
        // built.
        assertTrue(ShadowTrace.getPreviousSections().containsAll(Arrays.asList(
            "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface",
            "TypefaceCompat.createFromFontInfo", "EmojiCompat.MetadataRepo.create")));

        // Any result code other than 0 fails, and the message carries the code, here 2.
        loadFont(b.array(), 2);
        assertEquals("fetchFonts result is not OK. (2)", ((Throwable) log.get(1)).getMessage());
        // Only the first 40 bytes of the same font are written, so loading fails and the callback
        // gets a Throwable.
        loadFont(Arrays.copyOf(b.array(), 40), 0);
        assertTrue(log.get(2) instanceof Throwable);
        // Each of the three loads logged exactly one entry.
        assertEquals(3, log.size());
    }

    @Test
    public void networkOperatorIsStoredAndEmptyBecomesNull() {
        Context context = RuntimeEnvironment.getApplication();
        ContextInfoHolder holder = new ContextInfoHolder(context);
        // loading is set beforehand so that the run can be seen to clear it.
        holder.loading.set(true);
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("TestCarrier");
        // Kind 5 reads the operator name, stores it and resets loading to false.
        run(5, holder);
        assertEquals("TestCarrier", holder.networkOperator);
        assertFalse(holder.loading.get());
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("");
        // An empty operator name is stored as null, not as "".
        run(5, holder);
        assertNull(holder.networkOperator);
    }

    @Test
    public void messagingDelayedAndRunnerTasksRun() {
        run(7, new MessagingTask(() -> log.add("delegate")));
        long start = System.nanoTime();
        // Kind 8 logs whether at least 750,000,000 ns, that is 750 ms, passed before the delegate
        // ran; true shows the run waits at least that long.
        run(8, (scheduling.DelayedTask) () -> log.add((System.nanoTime() - start) >= 750_000_000L));
        // Kind 9 runs the first runnable and then the second.
        run(9, new TaskRunner(() -> log.add(1), () -> log.add(2)));
        assertEquals(Arrays.asList("delegate", true, 1, 2), log);
    }

    /**
     * Counts calls so the test can see kind 10 invalidate the options menu.
     */
    public static class MenuActivity extends ComponentActivity {
        int invalidated;
        @Override public void invalidateOptionsMenu() { invalidated++; }
    }

    @Test
    public void activityHooksRun() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        run(10, activity);
        assertEquals(1, activity.invalidated);
        androidx.activity.m_2 once = new androidx.activity.m_2();
        once.b = () -> log.add("drawn");
        run(11, once);
        // Kind 11 is run twice, yet "drawn" is logged only once.
        run(11, once);
        androidx.activity.o_2 reporter = new androidx.activity.o_2(() -> log.add("reported"));
        run(12, reporter);
        assertEquals(Arrays.asList("drawn", "reported"), log);
        assertNull(once.b);
    }

    @Test
    public void processPauseAndStopFollowTheCounters() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.registry.addObserver((LifecycleEventObserver) (source, event) -> log.add(event));
        owner.resumedCounter = 1;
        // While resumedCounter is 1, kind 13 dispatches nothing.
        run(13, owner);
        assertTrue(log.isEmpty());
        owner.resumedCounter = 0;
        owner.startedCounter = 1;
        // With resumedCounter at 0 but startedCounter at 1, only ON_PAUSE is sent.
        run(13, owner);
        assertEquals("[ON_PAUSE]", log.toString());
        owner.startedCounter = 0;
        run(13, owner);
        // With both counters at 0, ON_PAUSE is sent again and then ON_STOP, leaving the registry
        // in CREATED with both flags set.
        assertEquals("[ON_PAUSE, ON_PAUSE, ON_STOP]", log.toString());
        assertTrue(owner.pauseSent && owner.stopSent);
        assertEquals("CREATED", owner.registry.getCurrentState().name());
    }

    @Test
    public void jobWaiterWaitsOnTheMainThreadAndReportsInterrupts() throws Exception {
        // Kept in an array so the anonymous waiter can change it and the loop can reset it for
        // each round.
        int[] polls = {0};
        JobWaiter waiter = new JobWaiter() {
            @Override public boolean isBusy() {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                // Busy until the second poll when starting from 0; starting from -1000 keeps it
                // busy for about a thousand polls, long enough to interrupt.
                return ++polls[0] < 2;
            }
            @Override public void onError(Exception e) { log.add(e); }
        };
        for (boolean interrupt : new boolean[] {false, true}) {
            // Kind 15 runs on its own thread and stores that thread in waiter.worker.
            Thread worker = new Thread(new RunnableTask(15, waiter));
            waiter.worker = worker;
            polls[0] = interrupt ? -1000 : 0;
            worker.start();
            if (interrupt) {
                // The pause lets the worker start waiting before it is interrupted.
                Thread.sleep(100);
                worker.interrupt();
            }
            // isBusy runs only on the main looper, so the test must keep idling it or the worker
            // would never see the job finish.
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // A last idle flushes work posted just before the worker ended; then worker has been
            // reset to null.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(waiter.worker);
        }
        // Only the interrupted round reports an error, and that error is an InterruptedException.
        assertEquals(1, log.size());
        assertTrue(log.get(0) instanceof InterruptedException);
    }

    @Test
    public void platformViewsActionRunsAndOtherKindsCheckTheirHolder() {
        PlatformViewsController controller = new PlatformViewsController();
        controller.action = () -> log.add("action");
        // Kind 16 runs the controller's action.
        run(16, controller);
        assertEquals(Arrays.asList("action"), log);
        // Kind 17 accepts a TaskHolder, throws NullPointerException for null, and kind 18 throws
        // ClassCastException for a String.
        run(17, new holders.TaskHolder());
        assertThrows(NullPointerException.class, () -> run(17, null));
        assertThrows(ClassCastException.class, () -> run(18, "x"));
    }
}
