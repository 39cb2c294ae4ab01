/*
 * Runs one of seventeen small jobs, or a default no-op, chosen by the integer kind given at
 * construction, casting target to the type that job needs. Most branches forward to a callback,
 * queue or lifecycle registry. Three carry real logic: loading an emoji font and building its
 * metadata, flushing a legacy on-disk event queue in batches, and waiting for a job by polling the
 * main thread. No state is shared between branches, and a target whose type does not fit the kind
 * fails with ClassCastException at the cast.
 */
package app.task;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.posthog.PostHogEvent;

import io.flutter.plugin.platform.PlatformViewsController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import checks.ParamChecks;
import compat.FontFileMapper;
import compat.FontLoadCallback;
import compat.MetadataReader;
import config.EventQueue;
import selector.SelectorLauncher;
import dispatch.TaskRunnable;
import emoji.FontLoadTask;
import credentials.SelectorException;
import push.EventDecoder;
import push.EventFileException;
import push.EventFileHandle;
import push.EventFlushTask;
import push.EventIterator;
import push.EventSerializer;
import fetch.FontFetchResult;
import app.deviceid.DeviceIdHelper;
import holders.TaskHolder;
import integrations.ContextInfoHolder;
import integrations.FirebaseMessagingChecker;
import integrations.MessagingClassLoader;
import integrations.NetworkMonitor;
import integrations.PushTokenHolder;
import push.PushTokenTask;
import jobs.JobWaiter;
import messaging.MessagingTask;
import metadata.EmojiMetadataRepo;
import result.ResultCallback;
import scheduling.DelayedTask;
import scheduling.TaskRunner;
import host.SelectorLauncherHost;
import storage.EventFileReader;
import app.compat.CompatUtils;
import text.StringUtils;
import util.EncodingDefaults;
import util.EventFileUtils;
import work.TaskQueue;

/**
 * Holds only kind and target, both final, so running one instance again repeats the same job
 * against the same target.
 */
public final class RunnableTask implements Runnable {

    /**
     * Values 0 to 16 have their own branch; any other value falls into the default branch.
     */
    public final int kind;

    /**
     * The branch picked by kind casts this object to its own expected type, so the pairing of kind
     * and target must match.
     */
    public final Object target;

    public RunnableTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // getClass fails fast with NullPointerException on a null task; the task is then
                // wrapped as a kind-4 TaskRunnable and put on the queue the task itself names.
                QueuedTask queued = (QueuedTask) target;
                queued.getClass();
                TaskRunnable taskRunnable = new TaskRunnable(4, queued);
                TaskQueue taskQueue = (TaskQueue) queued.queue;
                taskQueue.enqueue(taskRunnable);
                return;
            }
            case 1: {
                ((ResultCallback) target).onResult(null);
                return;
            }
            // Cases 2 and 3 raise the same SelectorException through the callback of a launcher or
            // a host; no launch is attempted at this point.
            case 2: {
                ((SelectorLauncher) target).getCallback().onError(new SelectorException(
                    "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            }
            case 3: {
                ((SelectorLauncherHost) target).getCallback().onError(new SelectorException(
                    "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                return;
            }
            case 4: {
                FontLoadTask task = (FontLoadTask) target;
                synchronized (task.lock) {
                    // With no callback registered, the job returns before any font fetch starts.
                    if (task.callback == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    FontFetchResult fetchResult = task.fetchFonts();
                    int resultCode = fetchResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (task.lock) {
                        }
                    }
                    // Only code 0 continues; any other code becomes a RuntimeException that the
                    // outer catch reports through onFailed, for example code 1 gives "fetchFonts
                    // result is not OK. (1)".
                    if (resultCode != 0) {
                        throw new RuntimeException(
                            "fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadataRepo repo;
                    try {
                        // Sections nest three deep, and each inner catch ends its own section
                        // before rethrowing so that the next catch out ends the enclosing one,
                        // keeping begin and end calls balanced on every failure path.
                        Trace.beginSection(
                            "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        DeviceIdHelper helper = task.helper;
                        Context appContext = task.context;
                        helper.getClass();
                        // The single fetch result is passed as an array of length one.
                        FontFetchResult[] fetchResults = {fetchResult};
                        Trace.beginSection(
                            FontLoadCallback.traceLabel("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = v.TypefaceCompat.impl.createFromFontInfo(appContext, fetchResults, 0);
                        } catch (Throwable t) {
                            Trace.endSection();
                            throw t;
                        }
                        Trace.endSection();
                        MappedByteBuffer buffer = FontFileMapper.mmap(
                            task.context, fetchResult.uri);
                        // A null buffer or a null typeface is reported as the same "Unable to open
                        // file." failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new EmojiMetadataRepo(
                                typeface, MetadataReader.read(buffer));
                        } catch (Throwable t) {
                            Trace.endSection();
                            throw t;
                        }
                        Trace.endSection();
                    } catch (Throwable t) {
                        // Closes the buildTypeface section before the failure is reported.
                        Trace.endSection();
                        throw t;
                    }
                    // Ends the buildTypeface section on the success path, matching the ending done
                    // in the catch above.
                    Trace.endSection();
                    synchronized (task.lock) {
                        // The callback is read again under the lock because it may no longer match
                        // the one checked at the start; when it is null the repo is dropped.
                        FontLoadCallback callback = task.callback;
                        if (callback != null) {
                            // An exception from onLoaded lands in the outer catch, so the callback
                            // then also receives onFailed with that exception.
                            callback.onLoaded(repo);
                        }
                    }
                    task.cleanUp();
                    return;
                } catch (Throwable t) {
                    failure = t;
                }
                // cleanUp runs exactly once on either path, after success delivery or after
                // failure delivery.
                synchronized (task.lock) {
                    FontLoadCallback callback = task.callback;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                task.cleanUp();
                return;
            }
            case 5: {
                ContextInfoHolder holder = (ContextInfoHolder) target;
                try {
                    Context context = holder.context;
                    ParamChecks.checkParameter("<this>", context);
                    // A service that is not a TelephonyManager, or an empty operator name, leaves
                    // operatorName as null.
                    Object systemService = context.getSystemService("phone");
                    android.telephony.TelephonyManager telephonyManager =
                        systemService instanceof android.telephony.TelephonyManager ? (android.telephony.TelephonyManager) systemService : null;
                    String operatorName = null;
                    if (telephonyManager != null) {
                        String networkOperatorName = telephonyManager.getNetworkOperatorName();
                        if (networkOperatorName != null && networkOperatorName.length() != 0) {
                            operatorName = networkOperatorName;
                        }
                    }
                    // Any exception before this line is swallowed and leaves the previous
                    // networkOperator value in place.
                    holder.networkOperator = operatorName;
                } catch (Throwable unused) {
                }
                // Cleared outside the try, so the loading flag drops even when the lookup failed.
                holder.loading.set(false);
                return;
            }
            case 6: {
                PushTokenHolder holder = (PushTokenHolder) target;
                MessagingClassLoader loader = holder.loader;
                PushTokenTask task = new PushTokenTask(0, holder);
                // The loader must be a FirebaseMessagingChecker, since it is cast here.
                FirebaseMessagingChecker checker = (FirebaseMessagingChecker) loader;
                checker.getClass();
                try {
                    // Looking up the class by name decides whether registration happens; the
                    // PushTokenTask built above is handed over only when the lookup succeeds.
                    Class.forName(checker.className);
                } catch (Throwable unused) {
                    checker.config.logger.log(
                        "Firebase Messaging not found on the classpath, skipping push token registration.");
                    return;
                }
                checker.register(task);
                return;
            }
            case 7: {
                ((MessagingTask) target).delegate.execute();
                return;
            }
            case 8: {
                try {
                    // Blocks the calling thread for a fixed 750 ms before perform; an interrupt is
                    // rethrown unchecked and perform is skipped.
                    Thread.sleep(750L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                ((DelayedTask) target).perform();
                return;
            }
            case 9: {
                TaskRunner taskRunner = (TaskRunner) target;
                taskRunner.runTasks();
                return;
            }
            case 10: {
                ((ComponentActivity) target).invalidateMenu();
                return;
            }
            case 11: {
                androidx.activity.m_2 statement = (androidx.activity.m_2) target;
                Runnable runnable = statement.b;
                // The stored Runnable runs at most once: the field is cleared after it returns, so
                // a repeat run does nothing, while an exception from it leaves the field set.
                if (runnable != null) {
                    runnable.run();
                    statement.b = null;
                    return;
                }
                return;
            }
            case 12: {
                androidx.activity.o_2.a((androidx.activity.o_2) target);
                return;
            }
            case 13: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                ParamChecks.checkParameter("this$0", owner);
                int resumed = owner.resumedCounter;
                LifecycleRegistry registry = owner.registry;
                // ON_PAUSE is sent only when no activity is resumed, and the pauseSent flag
                // records it.
                if (resumed == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP requires zero started activities and a pause sent now or earlier, so a
                // stop never goes out ahead of a pause; resumed 1, started 0 and no earlier pause
                // sends nothing.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                    return;
                }
                return;
            }
            case 14: {
                EventFlushTask flushTask = (EventFlushTask) target;
                EventQueue queue = flushTask.config;
                NetworkMonitor networkMonitor = queue.networkStatus;
                // With no monitor the flush proceeds; only a monitor reporting disconnected stops
                // it.
                if (networkMonitor != null && !networkMonitor.isConnected()) {
                    queue.logger.log("Network isn't connected.");
                    return;
                }
                String parent = queue.storagePrefix;
                if (parent == null) {
                    return;
                }
                File folder = new File(parent);
                // The file sits under storagePrefix and is named after the queue, so queueName "q"
                // reads "q.tmp"; a missing file ends the job quietly.
                File file = new File(folder, StringUtils.concat(new StringBuilder(), queue.queueName, ".tmp"));
                if (!EventFileUtils.existsSafely(file, queue)) {
                    return;
                }
                EventFileHandle fromFile = null;
                try {
                    EventFileReader eventFileReader = new EventFileReader(file);
                    eventFileReader.forceLegacy = true;
                    fromFile = eventFileReader.build();
                    // Each pass starts a fresh iterator at the head of the file and collects up to
                    // batchSize events that parse.
                    while (fromFile.elementCount != 0) {
                        ArrayList<PostHogEvent> arrayList = new ArrayList<>();
                        EventIterator eventIter = new EventIterator(fromFile);
                        int count = 0;
                        while (eventIter.hasNext()) {
                            byte[] next = (byte[]) eventIter.next();
                            try {
                                ByteArrayInputStream byteArrayInputStream =
                                    new ByteArrayInputStream(next);
                                try {
                                    EventSerializer serializer = queue.getSerializer();
                                    Charset charset = EncodingDefaults.UTF_8;
                                    InputStreamReader reader = new InputStreamReader(byteArrayInputStream, charset);
                                    BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                                    // Each element is read as UTF-8 JSON into a PostHogEvent; a
                                    // null result is discarded through the iterator without an
                                    // error.
                                    PostHogEvent event = (PostHogEvent) serializer.jsonParser.fromJson(
                                        bufferedReader, new EventDecoder().type);
                                    if (event != null) {
                                        arrayList.add(event);
                                        count++;
                                    } else {
                                        flushTask.discard(eventIter, null);
                                    }
                                } catch (Throwable th) {
                                    // The stream is closed on both paths, and on failure the error
                                    // is rethrown so the enclosing catch discards that element
                                    // with it.
                                    CompatUtils.closeQuietly(byteArrayInputStream, th);
                                    throw th;
                                }
                                CompatUtils.closeQuietly(byteArrayInputStream, null);
                            } catch (Throwable th) {
                                flushTask.discard(eventIter, th);
                            }
                            // Caps the batch: with batchSize 50, collection stops after 50 parsed
                            // events even when more elements remain.
                            if (arrayList.size() >= queue.batchSize) {
                                break;
                            }
                        }
                        if (arrayList.isEmpty()) {
                            continue;
                        }
                        boolean deleteBatch;
                        Throwable sendFailure = null;
                        try {
                            flushTask.api.send(arrayList);
                            deleteBatch = true;
                        } catch (Throwable th) {
                            sendFailure = th;
                            // An HTTP-style error deletes the batch when its status is 400 or
                            // higher, so 400 is deleted while 302 is kept.
                            if (th instanceof EventFileException) {
                                deleteBatch = ((EventFileException) th).statusCode >= 400;
                            } else if (th instanceof SocketTimeoutException || th instanceof UnknownHostException) {
                                deleteBatch = false;
                            } else if (th instanceof IOException) {
                                // Canceled or interrupted requests keep the batch for a later retry.
                                String message = th.getMessage();
                                // Any other IOException deletes the batch unless its message is
                                // exactly "Canceled" or it is an InterruptedIOException.
                                deleteBatch = (message == null || !message.contentEquals("Canceled"))
                                    && !(th instanceof InterruptedIOException);
                            } else {
                                // Non-IO failures delete the batch.
                                deleteBatch = true;
                            }
                        }
                        // Removes count elements from the head of the file, one for each event
                        // that was sent.
                        if (deleteBatch && count > 0) {
                            for (int removed = 1; removed <= count; removed++) {
                                try {
                                    fromFile.remove();
                                } catch (NoSuchElementException e) {
                                    // Running out of elements early deletes the whole file and
                                    // stops removing.
                                    EventFileUtils.deleteSafely(file, queue);
                                    break;
                                } catch (Throwable th) {
                                    // A failed removal is logged and the loop goes on to the next
                                    // element.
                                    queue.logger.log("Error deleting file: " + th + ".");
                                }
                            }
                        }
                        if (sendFailure != null) {
                            // The send failure is rethrown only after the delete decision has been
                            // applied, which ends the flush through the log in the outer catch.
                            throw sendFailure;
                        }
                    }
                } catch (Throwable th) {
                    queue.logger.log("Flushing legacy events failed: " + th + ".");
                } finally {
                    if (fromFile != null) {
                        try {
                            // Closes the handle on every exit path, including the early exit from
                            // a failed send.
                            fromFile.close();
                        } catch (Throwable ignored) {
                            // Closing errors are ignored.
                        }
                    }
                }
                return;
            }
            case 15: {
                JobWaiter jobWaiter = (JobWaiter) target;
                jobWaiter.getClass();
                try {
                    // The one-element array is passed to each posted kind-22 task, and the loop
                    // exits only once its value reads false.
                    boolean[] flushing = {true};
                    int remaining = 3000;
                    while (flushing[0]) {
                        new Handler(Looper.getMainLooper()).post(new MainThreadTask(jobWaiter, 22, flushing));
                        remaining--;
                        // Allows 3000 rounds with a 200 ms sleep between them, about 600 s in all;
                        // on the 3000th decrement the exception is thrown without a final sleep.
                        if (remaining <= 0) {
                            throw new Exception("Timeout waiting for the job to finish");
                        }
                        if (flushing[0]) Thread.sleep(200L);
                    }
                } catch (Exception e) {
                    // Both the timeout and an interrupted sleep are reported on the main looper
                    // through a kind-23 task carrying the exception.
                    new Handler(Looper.getMainLooper()).post(new MainThreadTask(jobWaiter, 23, e));
                }
                // The worker reference is cleared whether the wait finished or failed.
                jobWaiter.worker = null;
                return;
            }
            case 16: {
                PlatformViewsController.c((PlatformViewsController) target);
                return;
            }
            default: {
                TaskHolder taskHolder = (TaskHolder) target;
                // Only casts target and checks it for null; this branch does no other work.
                taskHolder.getClass();
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original exception propagates
        // unchanged, and the return type lets callers write "throw sneakyThrow(e)" so the compiler
        // treats the branch as ending there.
        throw (T) thrown;
    }
}
