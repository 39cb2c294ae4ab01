/*
 * Gathers device identifiers from several system and vendor sources, handles a few small Android
 * utility tasks, and forwards analytics calls to the shared AnalyticsCore. The instance's
 * platformId picks the branch taken in getOaid, get and getTimestamp. Static fields hold state
 * that every instance shares: the work thread and handler started by getInstance, the lock and
 * pendingOaid slot through which queryIdentifier waits up to 2000 ms for an answer, and the cached
 * oaid. getOaid's case 10 runs that chain in order: getInstance, then queryIdentifier, then a
 * one-time content observer. The analytics methods act on AnalyticsCore.shared; setup wires its
 * queues, flags and managers under setupLock, and close2 tears them down under the same lock.
 */
package app.deviceid;

import executors.ExecutorWrapper;

import credentials.CredentialCanceledException;
import credentials.CredentialException;
import credentials.CredentialInterruptedException;
import credentials.NoCredentialsException;
import credentials.SelectorException;

import checks.ParamChecks;

import storage.IdentifierStore;

import analytics.AnalyticsBase;
import analytics.AnalyticsCore;
import analytics.AnalyticsInterface;
import analytics.CoreCallback;
import analytics.CoreHandler;
import analytics.CoreTask;
import config.EventQueue;
import analytics.FeatureFlagsCallback;
import analytics.Integration;
import analytics.InternalFlagsCallback;
import analytics.SessionFlusher;

import emoji.EmojiReplacementSpan;

import android.view.inputmethod.InputConnection;

import config.AppConfig;

import integrations.PushTokenHolder;

import surveys.DelayedTask;

import surveyapi.SurveyPresenter;

import app.compat.CompatUtils;

import app.task.DispatchCallback;
import app.task.IdentityRetryTask;
import app.task.PriorityConfig;
import app.task.RunnableTask;
import app.task.SchedulerConfig;
import app.task.SchedulerFlag;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.posthog.surveys.PostHogSurveysConfig;

import push.BatchQueue;
import push.EventFlushTask;
import push.EventSerializer;
import push.FeatureFlags;
import push.FlagsLoadTask;
import push.GlobalHooks;
import push.Logger;
import events.ChannelConfig;
import push.LogsQueue;
import push.NoOpLogger;
import push.Preferences;
import push.PushIdentityManager;
import push.PushTask;
import push.QueueType;
import push.ReservedKeys;

import text.StringUtils;
import repository.EmojiMetadataRepo;
import text.Validators;
import util.EventFileUtils;
import metadata.MetadataReader;

import handler.WorkHandler;

import apdid.ApdidRequest;
import apdid.ApdidResult;
import binding.BlockingServiceConnection;
import collections.ArrayCollection;
import collections.CollectionUtils;
import collections.EmptyMaps;
import deviceidservice.DeviceIdInterface;
import deviceidservice.DeviceIdStub;
import dispatch.ReportTask;
import errortracking.ErrorTrackingIntegration;
import errortracking.ExceptionStepsConfig;
import identifier.IdentifierManagerHolder;
import logging.LogcatLogger;
import oaid.OaidSupplier;
import openid.OpenIdManager;
import openid.OpenIdValue;
import priority.TaskPriority;
import provider.InstanceProvider;
import records.QueryRecord;
import reflect.ActivityThreadHelper;
import report.DataReporter;
import riskdata.RiskDataSource;
import steps.ExceptionStepsBuffer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceIdHelper implements InstanceProvider, OaidSupplier, RiskDataSource, AnalyticsInterface {
    /**
     * Last identifier copied out of pendingOaid by queryIdentifier(0). getOaid's case 10 returns
     * it and queries again only while it is null.
     */
    public static String oaid;
    /**
     * Set once inside the class lock by getInstance. A non-null value tells later calls that the
     * work thread, handler and support probe already exist. It is volatile so the unlocked check
     * in getInstance sees the write.
     */
    public static volatile IdentifierStore sqlWorker;
    /**
     * Read by fetchRiskInfo, which dereferences its service field, so it must be assigned before a
     * non-null request reaches that method.
     */
    public static DataReporter dataReporter;
    /**
     * Result of detectOaidSupport. It is true only when the system property reads exactly "1".
     */
    public static boolean oaidSupported;
    /**
     * Volatile so the unlocked null check in getInstance never sees a half-built helper.
     */
    public static volatile DeviceIdHelper instance;
    public static Context appContext;
    public static HandlerThread workThread;
    public static WorkHandler workHandler;
    /**
     * Handoff slot read by queryIdentifier once its wait ends. For types 0, 1, 2 and 4 it is
     * cleared when the wait ends in time, so a value does not carry over into the next query of
     * those types.
     */
    public static String pendingOaid;
    public static DeviceIdHelper defaultHelper;
    public static DeviceIdHelper fallbackHelper;
    /**
     * Monitor that queryIdentifier holds while it posts its message and then waits on. Calling
     * wait releases it, so another thread can take it, fill pendingOaid and call notify.
     */
    public static final Object lock = new Object();
    /**
     * Non-null after the first registration, which stops getOaid from registering a second
     * observer.
     */
    public static IdentifierObserver contentObserver;
    /**
     * Chooses the branch taken by getOaid, get and getTimestamp. For example, 13 makes
     * getTimestamp use elapsedRealtime, and 5 makes get return an executor wrapper.
     */
    public final int platformId;

    public DeviceIdHelper(int platformId) {
        this.platformId = platformId;
    }

    /**
     * Lazily creates the process-wide helper with platformId 0 and, separately, the SQL work
     * thread. Once set, the same instance is returned to every caller. The context only supplies
     * its application context, which is stored each time a locked block runs.
     */
    public static DeviceIdHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceIdHelper.class) {
                appContext = context.getApplicationContext();
                if (instance == null) instance = new DeviceIdHelper(0);
            }
        }
        // Checked apart from instance, so the worker is started even when the instance already
        // exists. Each block re-checks its field after taking the lock.
        if (sqlWorker == null) {
            synchronized (DeviceIdHelper.class) {
                if (sqlWorker != null) return instance;
                appContext = context.getApplicationContext();
                // The thread is started before getLooper is called, and getLooper blocks until the
                // looper exists. WorkHandler then runs queued messages, such as the one from
                // queryIdentifier, on this thread.
                DeviceIdHelper.workThread = new HandlerThread("SqlWorkThread");
                DeviceIdHelper.workThread.start();
                DeviceIdHelper.workHandler = new WorkHandler(DeviceIdHelper.workThread.getLooper(), 1, false);
                IdentifierStore store = new IdentifierStore();
                store.context = appContext;
                // Published only after the store has its context, so a thread that sees sqlWorker
                // non-null through the volatile read also sees that context.
                sqlWorker = store;
                // Runs once per process, when the worker is created; later changes to the property
                // are not read again.
                detectOaidSupport();
            }
        }
        return instance;
    }

    /**
     * Asks the work thread for an identifier of the given type and blocks the caller for up to
     * 2000 ms. The request is a message with what 0x0b and a bundle holding "type", plus a null
     * "appid" for types 1 and 2. Only type 0 copies the answer into oaid; types 1 and 2 log when
     * it is null, and then types 1, 2 and 4 discard it.
     */
    public static void queryIdentifier(int id) {
        Object lock = DeviceIdHelper.lock;
        synchronized (lock) {
            Message message = workHandler.obtainMessage();
            message.what = 0x0b;
            Bundle data = new Bundle();
            data.putInt("type", id);
            if (id == 1 || id == 2) {
                data.putString("appid", null);
            }
            message.setData(data);
            // Sent while this thread holds lock. An answering thread cannot notify before this
            // thread is waiting, because notify needs the same monitor and only wait releases it.
            workHandler.sendMessage(message);
            long start = SystemClock.uptimeMillis();
            try {
                // Bounded at 2000 ms. The wait can also end early on an interrupt or a spurious
                // wakeup, and the code below treats both like an answer.
                lock.wait(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Elapsed time, not a flag, decides success. For example, a notify after 150 ms gives
            // 150 < 2000, so type 0 copies pendingOaid into oaid. A wait that runs the full 2000
            // ms takes the timeout log and leaves pendingOaid as it was.
            long timeout = SystemClock.uptimeMillis() - start;
            if (timeout < 2000) {
                // A type other than 0, 1, 2 or 4 matches no case and leaves pendingOaid untouched.
                switch (id) {
                    case 0:
                        oaid = pendingOaid;
                        pendingOaid = null;
                        break;
                    case 1:
                        if (pendingOaid != null) {
                            pendingOaid = null;
                        } else {
                            Log.e("VMS_IDLG_SDK_Client", "get vaid failed");
                        }
                        break;
                    case 2:
                        if (pendingOaid != null) {
                            pendingOaid = null;
                        } else {
                            Log.e("VMS_IDLG_SDK_Client", "get aaid failed");
                        }
                        pendingOaid = null;
                        break;
                    case 4:
                        pendingOaid = null;
                }
            } else {
                Log.d("VMS_IDLG_SDK_Client", "query timeout");
            }
        }
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties.get(key, default), a
     * platform class that is not in the public API. An unset property yields "unknown" and any
     * reflective failure leaves prop at "0"; both make oaidSupported false.
     */
    public static void detectOaidSupport() {
        String prop = "0";
        try {
            try {
                Class systemProperties = Class.forName("android.os.SystemProperties");
                Method method = systemProperties.getMethod("get", String.class, String.class);
                prop = (String) method.invoke(systemProperties, new Object[]{"persist.sys.identifierid.supported", "unknown"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
        }
        oaidSupported = "1".equals(prop);
    }

    /**
     * Maps a credential error type string to an exception class. The hashCode test narrows the
     * candidate and equals confirms it, so another string with a colliding hash still falls
     * through. A null type or any unmatched string gives SelectorException carrying the message.
     */
    public static CredentialException createException(String type, String message) {
        if (type != null) {
            int hashCode = type.hashCode();
            if (hashCode != -1567968963) {
                if (hashCode != -154594663) {
                    if (hashCode == 1996705159 && type.equals("GET_NO_CREDENTIALS")) {
                        return new NoCredentialsException(message);
                    }
                } else if (type.equals("GET_INTERRUPTED")) {
                    return new CredentialInterruptedException(message);
                }
            } else if (type.equals("GET_CANCELED_TAG")) {
                return new CredentialCanceledException(message);
            }
        }
        return new SelectorException(message);
    }

    /**
     * Deletes any EmojiReplacementSpan that touches a range around a collapsed cursor, widened so
     * the whole span goes. The range covers beforeLength units before the cursor and afterLength
     * after it. Returns false, deleting nothing, when the text is null, a count is negative, the
     * selection is missing or not collapsed, no span touches the range, or the backward walk ends
     * inside a surrogate pair.
     */
    public static boolean deleteSpansAtCursor(InputConnection connection, Editable text, int beforeLength, int afterLength, boolean backward) {
        if (text != null && beforeLength >= 0 && afterLength >= 0) {
            int cursorStart = Selection.getSelectionStart(text);
            int cursorEnd = Selection.getSelectionEnd(text);
            // Only a collapsed selection qualifies. A range selection, or text with no selection
            // (-1), returns false.
            if (cursorStart != -1 && cursorEnd != -1 && cursorStart == cursorEnd) {
                int end;
                if (backward) {
                    // Move over the given number of code points, keeping surrogate pairs whole;
                    // a broken pair makes the range invalid (-1).
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = text.length();
                    // Labeled block: breaking to findStart keeps the computed start, while a plain
                    // break out of the loop falls through to the assignment of -1 after the loop.
                    findStart:
                    {
                        if (cursorStart >= 0 && textLength >= cursorStart && remaining >= 0) {
                            boolean expectHighSurrogate = false;
                            while (true) {
                                if (remaining == 0) {
                                    break findStart;
                                }
                                if (--cursorStart < 0) {
                                    // Walking off the front of the text. If half a pair is
                                    // pending, the text starts with a lone low surrogate, which is
                                    // invalid. Otherwise fewer code points exist than were asked
                                    // for and the start clamps to 0; for example, cursor 2 with
                                    // beforeLength 5 on "ab" gives start 0.
                                    if (expectHighSurrogate) {
                                        break;
                                    }
                                    cursorStart = 0;
                                    break findStart;
                                }
                                char startChar = text.charAt(cursorStart);
                                // A low surrogate was just passed, so this char must be its high
                                // half. The pair then counts as one code point.
                                if (expectHighSurrogate) {
                                    if (!Character.isHighSurrogate(startChar)) {
                                        break;
                                    }
                                    remaining--;
                                    expectHighSurrogate = false;
                                    continue;
                                }
                                if (!Character.isSurrogate(startChar)) {
                                    remaining--;
                                    continue;
                                }
                                // Meeting a high surrogate with nothing pending means its low half
                                // lies at or after the cursor, so the cursor sat inside a pair.
                                if (Character.isHighSurrogate(startChar)) {
                                    break;
                                }
                                // Example: text "ab" followed by a surrogate pair at 2..3, cursor
                                // 4, beforeLength 1. Index 3 is a low surrogate, so
                                // expectHighSurrogate is set. Index 2 is the high half, so
                                // remaining drops to 0 and the start ends at 2, covering the whole
                                // pair.
                                expectHighSurrogate = true;
                            }
                        }
                        cursorStart = -1;
                    }
                    // Walks forward over afterLength code points from the cursor, mirroring the
                    // backward walk. With afterLength 0 it stops at once with end equal to the
                    // cursor.
                    int remainingEnd = Math.max(afterLength, 0);
                    end = text.length();
                    findEnd:
                    {
                        if (cursorEnd >= 0 && end >= cursorEnd && remainingEnd >= 0) {
                            boolean expectLowSurrogate = false;
                            while (true) {
                                if (remainingEnd == 0) {
                                    end = cursorEnd;
                                    break findEnd;
                                }
                                // Reaching the end of the text stops the walk at text.length(),
                                // already held in end. The exception is a high surrogate as the
                                // last char, which leaves a pair unfinished.
                                if (cursorEnd >= end) {
                                    if (expectLowSurrogate) {
                                        break;
                                    }
                                    break findEnd;
                                }
                                char endChar = text.charAt(cursorEnd);
                                if (expectLowSurrogate) {
                                    if (!Character.isLowSurrogate(endChar)) {
                                        break;
                                    }
                                    remainingEnd--;
                                    cursorEnd++;
                                    expectLowSurrogate = false;
                                    continue;
                                }
                                if (!Character.isSurrogate(endChar)) {
                                    remainingEnd--;
                                    cursorEnd++;
                                    continue;
                                }
                                // A low surrogate met with nothing pending has no high half before
                                // it in the walked range, so the cursor sat inside a pair.
                                if (Character.isLowSurrogate(endChar)) {
                                    break;
                                }
                                // Steps over the high half now; the low half is checked and
                                // counted on the next pass.
                                cursorEnd++;
                                expectLowSurrogate = true;
                            }
                        }
                        end = -1;
                    }
                    // A broken pair in either walk cancels the whole deletion instead of deleting
                    // part of the range.
                    if (cursorStart == -1 || end == -1) {
                        return false;
                    }
                } else {
                    // Without the backward flag the counts are plain char offsets, clamped to the
                    // text. For example, cursor 5, beforeLength 2, afterLength 3 and length 6 give
                    // the range 3..6. This branch may split a surrogate pair, which the span
                    // widening below can only partly repair.
                    cursorStart = Math.max(cursorStart - beforeLength, 0);
                    end = Math.min(cursorEnd + afterLength, text.length());
                }
                // Each span found widens the range to its own bounds, so no span is cut in half.
                // For example, range 3..6 with a span at 1..4 becomes 1..6.
                EmojiReplacementSpan[] arr = text.getSpans(cursorStart, end, EmojiReplacementSpan.class);
                if (arr != null && arr.length > 0) {
                    for (EmojiReplacementSpan span : arr) {
                        int spanStart = text.getSpanStart(span);
                        int spanEnd = text.getSpanEnd(span);
                        cursorStart = Math.min(spanStart, cursorStart);
                        end = Math.max(spanEnd, end);
                    }
                    // The clamps keep the delete inside 0..length whatever bounds the spans
                    // reported.
                    int spanStart = Math.max(cursorStart, 0);
                    int spanEnd = Math.min(end, text.length());
                    // The delete is bracketed by a batch edit on the connection, so it is reported
                    // as one edit.
                    connection.beginBatchEdit();
                    text.delete(spanStart, spanEnd);
                    connection.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports a failure with result code Integer.MAX_VALUE and FAILURE_RESPONSE true.
     * sendActivityResult below uses the same bundle keys with FAILURE_RESPONSE false and the
     * activity's own result code, so a receiver can tell the two apart by that flag.
     */
    public static void sendFailure(ResultReceiver receiver, String exceptionType, String errMsg) {
        Bundle data = new Bundle();
        data.putBoolean("FAILURE_RESPONSE", true);
        data.putString("EXCEPTION_TYPE", exceptionType);
        data.putString("EXCEPTION_MESSAGE", errMsg);
        receiver.send(Integer.MAX_VALUE, data);
    }

    /**
     * The request code travels in the bundle because the result code slot carries the activity's
     * resultCode.
     */
    public static void sendActivityResult(ResultReceiver receiver, int requestId, int resultCode, Intent intent) {
        Bundle data = new Bundle();
        data.putBoolean("FAILURE_RESPONSE", false);
        data.putInt("ACTIVITY_REQUEST_CODE", requestId);
        data.putParcelable("RESULT_DATA", intent);
        receiver.send(resultCode, data);
    }

    @Override
    public void capture(String event, String distinctId, Map properties, Map userProperties, Map userPropertiesSetOnce, Map groups, Date timestamp) {
        AnalyticsCore posthog = AnalyticsCore.shared;
        posthog.capture(event, distinctId, properties, userProperties, userPropertiesSetOnce, groups, timestamp);
    }

    @Override
    public String getOaid(Context context) {
        String str = null;
        switch (platformId) {
            case 6: {
                BlockingServiceConnection serviceConnection = new BlockingServiceConnection(0);
                Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                intent.setPackage("com.huawei.hwid");
                // Unbinding runs in finally only when binding succeeded, because unbindService on
                // an unbound connection throws.
                boolean bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (bound) {
                    try {
                        IBinder iBinder = serviceConnection.getBinder();
                        Parcel request = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            request.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                            // Sends transaction code 1 on the remote interface. readException
                            // rethrows an error reported by the service; that error lands in the
                            // outer catch and leaves str null.
                            iBinder.transact(1, request, reply, 0);
                            reply.readException();
                            str = reply.readString();
                        } finally {
                            // Both parcels are recycled even when transact or a read throws, and
                            // this happens before the outer finally unbinds.
                            reply.recycle();
                            request.recycle();
                        }
                    } catch (Exception e) {
                    } finally {
                        context.unbindService(serviceConnection);
                    }
                }
                return str;
            }
            case 7: {
                if (context == null) {
                    return str;
                }
                Context application;
                try {
                    // The reflective Method is cached in a static field and made accessible once,
                    // so later calls skip the lookup.
                    if (ActivityThreadHelper.currentApplicationMethod == null) {
                        (ActivityThreadHelper.currentApplicationMethod = Class.forName("android.app.ActivityThread")
                                .getMethod("currentApplication")).setAccessible(true);
                    }
                    application = (Context) ActivityThreadHelper.currentApplicationMethod.invoke(null);
                } catch (Exception e) {
                    Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + e.toString());
                    application = null;
                }
                if (application != null) {
                    boolean version = OpenIdManager.getInstance().isSupported(application, false);
                    if (version) {
                        OpenIdManager manager = OpenIdManager.getInstance();
                        Context appContext = context.getApplicationContext();
                        // The manager's cache holds the last value together with an expiry time.
                        // An unexpired entry is returned without querying the provider.
                        OpenIdValue data = (OpenIdValue) manager.cache;
                        if (data.expiresAt > System.currentTimeMillis()) {
                            str = data.value;
                        } else if (manager.isSupported(appContext, true)) {
                            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                            Cursor cursor = null;
                            try {
                                // The cache's key is passed as the only selection argument.
                                cursor = appContext.getContentResolver().query(uri, null, null, new String[]{data.key}, null);
                                if (cursor != null) {
                                    QueryRecord result = OpenIdManager.parseCursor(cursor);
                                    str = (String) result.value;
                                    // The value and expiry are written back into the cache even
                                    // when the result code is not 1000; in that case the manager
                                    // is also refreshed.
                                    data.value = str;
                                    data.expiresAt = result.expiresAt;
                                    if (result.code != 1000) {
                                        manager.refresh(appContext);
                                        if (!manager.isSupported(appContext, false)) {
                                            "not support, forceQuery isSupported: "
                                                    .concat(String.valueOf(manager.isSupported(appContext, true)));
                                        }
                                    }
                                } else if (manager.isSupported(appContext, false)) {
                                    "forceQuery isSupported : "
                                            .concat(String.valueOf(manager.isSupported(appContext, true)));
                                }
                            } catch (Exception e) {
                                // Query failures are swallowed, and str stays null unless it had
                                // already been read. The finally block still closes any cursor.
                                e.getMessage();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
                return str;
            }
            case 8:
                if (context != null) {
                    Uri uri = Uri.parse("content://cn.nubia.provider.deviceid.dataid/oaid");
                    // This branch has no catch, so an exception from the query reaches the caller.
                    // Only the first row is read.
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            int column = cursor.getColumnIndex("device_ids_grndid");
                            str = cursor.getString(column);
                        }
                        cursor.close();
                    }
                }
                return str;
            case 0x09: {
                BlockingServiceConnection serviceConnection = new BlockingServiceConnection(1);
                Intent intent = new Intent();
                intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
                // The flag 1 equals Context.BIND_AUTO_CREATE.
                boolean bound = context.bindService(intent, serviceConnection, 1);
                if (bound) {
                    try {
                        IBinder iBinder = serviceConnection.getBinder();
                        // Follows the same pattern as case 6, except that the binder is wrapped by
                        // DeviceIdStub.asInterface and getOaid is called on the wrapper. A remote
                        // failure is swallowed and str stays null.
                        DeviceIdInterface service = (DeviceIdInterface) DeviceIdStub.asInterface(iBinder);
                        str = service.getOaid();
                    } catch (Exception e) {
                    } finally {
                        context.unbindService(serviceConnection);
                    }
                }
                return str;
            }
            case 0x0a:
                if (context != null) {
                    // getInstance starts the work thread and runs the support probe on first use,
                    // so oaidSupported is set before it is read.
                    getInstance(context);
                    if (oaidSupported) {
                        getInstance(context);
                        if (oaidSupported) {
                            str = oaid;
                            // Only a missing cached value triggers the blocking query. The first
                            // call may therefore wait up to 2000 ms, while later calls return the
                            // cached oaid at once.
                            if (str == null) {
                                queryIdentifier(0);
                                // The observer watches the identifier URI and its descendants
                                // (true) and is registered only on the first query. It holds the
                                // helper instance and type 0.
                                if (contentObserver == null) {
                                    Context applicationContext = appContext;
                                    DeviceIdHelper helper = instance;
                                    IdentifierObserver observer = new IdentifierObserver(null);
                                    observer.helper = helper;
                                    observer.type = 0;
                                    contentObserver = observer;
                                    Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                                    applicationContext.getContentResolver().registerContentObserver(uri, true, contentObserver);
                                }
                                // Read again after the query, because queryIdentifier(0) assigns
                                // oaid when the wait ends in time. After a timeout it is still
                                // null.
                                str = oaid;
                            }
                        }
                    }
                }
                return str;
            default:
                // Every piece of the reflective provider must be present; otherwise null is
                // returned without any call. An invocation error or a non-String result is logged
                // and gives null.
                if (context != null && IdentifierManagerHolder.providerClass != null && IdentifierManagerHolder.provider != null) {
                    Object provider = IdentifierManagerHolder.provider;
                    if (provider != null) {
                        Method getOaidMethod = IdentifierManagerHolder.getOaidMethod;
                        if (getOaidMethod != null) {
                            try {
                                Object value = getOaidMethod.invoke(provider, context);
                                if (value != null) {
                                    str = (String) value;
                                }
                            } catch (Exception e) {
                                Log.e("IdentifierManager", "invoke exception!", e);
                            }
                        }
                    }
                }
                return str;
        }
    }

    /**
     * Sends the request's identifiers as a risk report on a new thread and polls for the result
     * for up to about 300000 ms. A null request skips reporting and returns null, and so does a
     * missing result. Otherwise the report's success flag, code and resultData fields are copied
     * into an ApdidResult.
     */
    public ApdidResult fetchRiskInfo(ApdidRequest apdidRequest) throws InterruptedException {
        DataReportRequest riskInfoRequest = new DataReportRequest();
        if (apdidRequest == null) {
            riskInfoRequest = null;
        } else {
            riskInfoRequest.os = apdidRequest.os;
            riskInfoRequest.rpcVersion = apdidRequest.rpcVersion;
            riskInfoRequest.bizType = "1";
            riskInfoRequest.bizData = new HashMap<>();
            riskInfoRequest.bizData.put("apdid", apdidRequest.apdid);
            riskInfoRequest.bizData.put("apdidToken", apdidRequest.apdidToken);
            riskInfoRequest.bizData.put("umidToken", apdidRequest.umidToken);
            riskInfoRequest.bizData.put("dynamicKey", apdidRequest.dynamicKey);
            riskInfoRequest.deviceData = apdidRequest.deviceData;
        }

        DataReportResult dataReportResult;
        DataReporter reporter = dataReporter;
        if (riskInfoRequest == null) {
            dataReportResult = null;
        } else {
            // With no service, no task runs and lastResult is read as it stands.
            if (((DataReportService) reporter.service) != null) {
                // lastResult is static and is cleared before the task starts, so the poll below
                // waits for a fresh value.
                DataReporter.lastResult = null;
                new Thread(new ReportTask(reporter, riskInfoRequest, 2, false)).start();
                int i = 0x493e0; // 300000
                // Polls every 50 ms from a budget of 300000 ms. For example, a result that appears
                // at 120 ms is seen after the third sleep, at 150 ms. With no result the loop
                // sleeps about 6001 times before giving up. An interrupt during a sleep propagates
                // as InterruptedException.
                while (DataReporter.lastResult == null && i >= 0) {
                    Thread.sleep(50);
                    i -= 50;
                }
            }
            dataReportResult = DataReporter.lastResult;
        }

        ApdidResult result = new ApdidResult();
        result.success = false;
        result.resultCode = "";
        result.apseDegrade = "";
        if (dataReportResult == null) {
            return null;
        }
        result.success = dataReportResult.success;
        result.resultCode = dataReportResult.resultCode;
        Map resultData = dataReportResult.resultData;
        if (resultData != null) {
            result.apdid = (String) resultData.get("apdid");
            result.apdidToken = (String) resultData.get("apdidToken");
            result.dynamicKey = (String) resultData.get("dynamicKey");
            result.timeInterval = (String) resultData.get("timeInterval");
            result.webrtcUrl = (String) resultData.get("webrtcUrl");
            result.extraInfo = "";
            // drmSwitch is read by position: character 0, and character 2 when the string has at
            // least 3 characters. For example, "1,0" gives primary "1" and secondary "0", while
            // "1" sets only the primary.
            String status = (String) resultData.get("drmSwitch");
            if (MetadataReader.isNotBlank(status)) {
                if (status.length() >= 1) {
                    result.drmSwitchPrimary = "" + status.charAt(0);
                }
                if (status.length() >= 3) {
                    result.drmSwitchSecondary = "" + status.charAt(2);
                }
            }
            // apseDegrade stays "" unless the key is present; a present key with a null value sets
            // it to null.
            if (resultData.containsKey("apse_degrade")) {
                result.apseDegrade = (String) resultData.get("apse_degrade");
            }
        }
        return result;
    }

    /**
     * Records an alias for the current distinct id as a $create_alias event, but only when the
     * core is enabled and allows the alias API. If the distinct id cannot be read, the failure is
     * logged when a logger exists and nothing is captured.
     */
    public void alias(String alias) {
        AnalyticsCore posthog = AnalyticsCore.shared;
        if (posthog.isEnabled() && posthog.checkApiAllowed("alias", false)) {
            String distinctId;
            try {
                distinctId = posthog.getDistinctId();
            } catch (Throwable e) {
                EventQueue queue = posthog.config;
                if (queue != null) {
                    Logger logger = queue.logger;
                    if (logger != null) {
                        StringUtils.logFailure("alias call failed to resolve distinctId: ", e, '.', logger);
                        return;
                    }
                }
                return;
            }

            Map p = new LinkedHashMap();
            p.put("alias", alias);
            p.put("distinct_id", distinctId);
            // The alias and the current id both go into the event properties, and the current id
            // is also passed as the event's distinct id.
            AnalyticsInterface.captureWithDefaults(posthog, "$create_alias", distinctId, p, null, null, null, 120);
        }
    }

    @Override
    public Object get() {
        switch (platformId) {
            case 5: {
                return new ExecutorWrapper(0, Executors.newSingleThreadExecutor());
            }
            default: {
                // The clock helper has platformId 14, so its getTimestamp takes the default branch
                // and returns System.currentTimeMillis.
                DeviceIdHelper clock = new DeviceIdHelper(14);
                HashMap configs = new HashMap();
                Set defaultFlags = Collections.emptySet();
                if (defaultFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                // Each PriorityConfig takes two millisecond durations and a flag set. DEFAULT gets
                // 30000 and 86400000 with no flags; HIGHEST gets 1000 and 86400000 with no flags.
                configs.put(TaskPriority.DEFAULT, new PriorityConfig(30000L, 86400000L, defaultFlags));
                Set highestFlags = Collections.emptySet();
                if (highestFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                configs.put(TaskPriority.HIGHEST, new PriorityConfig(1000L, 86400000L, highestFlags));
                if (Collections.emptySet() == null) {
                    throw new NullPointerException("Null flags");
                }
                SchedulerFlag[] idleFlags = {SchedulerFlag.DEVICE_IDLE};
                // VERY_LOW carries only DEVICE_IDLE, in an unmodifiable set, with 86400000 for
                // both durations.
                Set veryLowFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(idleFlags)));
                if (veryLowFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                configs.put(TaskPriority.VERY_LOW, new PriorityConfig(86400000L, 86400000L, veryLowFlags));
                // Exactly three priorities are put in the map, so this throws if TaskPriority
                // declares any further value. A new enum value needs its own entry above.
                if (configs.keySet().size() < TaskPriority.values().length) {
                    throw new IllegalStateException("Not all priorities have been configured");
                }
                return new SchedulerConfig(clock, configs);
            }
        }
    }

    /**
     * Shuts down the shared core under setupLock, so it cannot interleave with setup, optIn or
     * optOut. The session is flushed before the lock is taken. Inside the lock, isSetup is cleared
     * right after the final flush, so even if a later step throws the core no longer counts as set
     * up; the throw is logged and the remaining steps are skipped.
     */
    public void close2() {
        AnalyticsCore posthog = AnalyticsCore.shared;
        if (posthog.isEnabled()) {
            SessionFlusher.flush(posthog.config);
        }
        synchronized (posthog.setupLock) {
            try {
                if (posthog.isEnabled()) {
                    posthog.flush();
                    posthog.isSetup = false;
                    EventQueue queue = posthog.config;
                    if (queue != null) {
                        // Removing the project token lets a later setup with the same token
                        // register without the duplicate-token log.
                        AnalyticsCore.projectTokens.remove(queue.projectToken);
                        posthog.endSession();
                    }
                    BatchQueue eventsQueue = posthog.eventsQueue;
                    if (eventsQueue != null) {
                        eventsQueue.stop();
                    }
                    BatchQueue replayQueue = posthog.replayQueue;
                    if (replayQueue != null) {
                        replayQueue.stop();
                    }
                    LogsQueue logsQueue = posthog.logsQueue;
                    if (logsQueue != null) {
                        logsQueue.stop();
                    }
                    PushIdentityManager pushManager = posthog.pushManager;
                    if (pushManager != null) {
                        // The push manager is marked closed and its retry state cleared before the
                        // core drops its reference to it.
                        pushManager.closed = true;
                        pushManager.retryCount = 0;
                        pushManager.pendingToken = null;
                    }

                    posthog.pushManager = null;
                    posthog.eventCache.clear();
                    posthog.lastSnapshot = null;

                    // Both session fields are cleared under sessionLock, so a reader holding that
                    // lock sees them change together.
                    synchronized (posthog.sessionLock) {
                        posthog.sessionId = null;
                        posthog.sessionActive = false;
                    }

                    // Clearing the global hook detaches the CoreHandler that setup installs there.
                    GlobalHooks.current = null;
                    ExceptionStepsBuffer steps = posthog.exceptionSteps;
                    if (steps != null) {
                        // Entries are cleared under the buffer's own lock before the buffer
                        // reference is dropped.
                        synchronized (steps.lock) {
                            steps.entries.clear();
                        }
                    }

                    posthog.exceptionSteps = null;
                    posthog.clearCaches();
                }
            } catch (Throwable e) {
                EventQueue queue = posthog.config;
                if (queue != null) {
                    Logger logger = queue.logger;
                    if (logger != null) {
                        logger.log("Close failed: " + e + '.');
                    }
                }
            }
        }
    }

    /**
     * An unknown package throws NameNotFoundException.
     */
    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * platformId 13 gives time since boot from elapsedRealtime, which does not jump when the wall
     * clock is changed. Every other id gives wall-clock milliseconds.
     */
    public long getTimestamp() {
        switch (platformId) {
            case 13:
                return SystemClock.elapsedRealtime();
            default:
                return System.currentTimeMillis();
        }
    }

    /**
     * Associates the user with a group key under a group type, sends a $groupidentify event and
     * stores the mapping under the "groups" preference. It acts only when the core is enabled; in
     * the opted-out state it logs and does nothing.
     */
    public void group(String groupType, String groupKey, Map groups) {
        AnalyticsCore posthog = AnalyticsCore.shared;
        if (posthog.isEnabled()) {
            boolean optedOut = posthog.isOptedOut();
            if (optedOut == false) {
                boolean foundKey = false;
                if (posthog.checkApiAllowed("group", false)) {
                    Map groupProps = new LinkedHashMap();
                    groupProps.put("$group_type", groupType);
                    groupProps.put("$group_key", groupKey);
                    if (groups != null) {
                        groupProps.put("$group_set", groups);
                    }

                    Preferences preferences = posthog.getPreferences();
                    synchronized (posthog.groupsLock) {
                        Object stored = preferences.getValue("groups", null);
                        Map storedGroups;
                        if (stored instanceof Map) {
                            storedGroups = (Map) stored;
                        } else {
                            storedGroups = null;
                        }

                        // A new map replaces the stored one. It keeps earlier types in their order
                        // and overwrites this type's key.
                        Map updatedGroups = new LinkedHashMap();
                        if (storedGroups != null) {
                            // foundKey is true only when groups were stored before and this type's
                            // stored key differs or is absent. For example, stored {company: a}
                            // with group("company", "b") sets it, and stored {company: b} does
                            // not. With no stored groups at all it stays false, so a first group
                            // never triggers the reload below.
                            foundKey = !groupKey.equals((String) storedGroups.get(groupType));
                            updatedGroups.putAll(storedGroups);
                        }

                        updatedGroups.put(groupType, groupKey);
                        preferences.setValue("groups", updatedGroups);
                    }

                    AnalyticsInterface.captureWithDefaults(posthog, "$groupidentify", posthog.getDistinctId(), groupProps, null, null, null, 120);
                    // Group properties are merged per type into the feature flag state and
                    // persisted as "groupPropertiesForFlags". A null or empty map skips this step.
                    if (groups != null && !groups.isEmpty()) {
                        FeatureFlags posthogReplay = posthog.getFeatureFlags();
                        if (posthogReplay != null) {
                            synchronized (posthogReplay.groupLock) {
                                LinkedHashMap gProp = posthogReplay.groupProperties;
                                Object typeProps = gProp.get(groupType);
                                if (typeProps == null) {
                                    typeProps = new LinkedHashMap();
                                    gProp.put(groupType, typeProps);
                                }

                                ((Map) typeProps).putAll(groups);
                                Preferences flagPreferences = posthogReplay.config.preferences;
                                if (flagPreferences != null) {
                                    flagPreferences.setValue("groupPropertiesForFlags", posthogReplay.groupProperties);
                                }
                            }
                        }
                    }

                    // Flags reload only when reloading on change is on and the stored key for this
                    // type has actually changed.
                    if (posthog.reloadFeatureFlagsOnChange && foundKey) {
                        EventQueue queue = posthog.config;
                        posthog.reloadFeatureFlags(queue != null ? queue.onFeatureFlags : null);
                    }
                }
            } else {
                EventQueue queue = posthog.config;
                if (queue != null) {
                    Logger logger = queue.logger;
                    if (logger != null) {
                        logger.log("PostHog is in OptOut state.");
                    }
                }
            }
        }
    }

    /**
     * Links the current anonymous user to distinctId; the path depends on whether the id changes
     * and whether the user was already identified. A new id before identification sends $identify
     * and stores the old id as anonymousId. The same id before identification sends $set. The same
     * id after identification sends $set only when properties are given and differ from the last
     * call, and any other case is logged and ignored.
     */
    public void identify(String distinctId, Map userProperties, Map userPropertiesSetOnce) {
        AnalyticsCore instance = AnalyticsCore.shared;

        if (instance.isEnabled() && instance.checkApiAllowed("identify", false)) {
            if (Validators.isBlank(distinctId)) {
                EventQueue queue = instance.config;
                if (queue != null) {
                    Logger logger = queue.logger;
                    if (logger != null) {
                        logger.log("identify call not allowed, distinctId is invalid: " + distinctId + '.');
                    }
                }
            } else {
                String oldDistinctId = instance.getDistinctId();
                Map eventProperties = new LinkedHashMap();
                EventQueue queue = instance.config;

                // Unless the anonymous id is reused, the current anonymous id is sent as
                // $anon_distinct_id.
                if (queue == null || !queue.reuseAnonymousId) {
                    String anonymousId = instance.getAnonymousId();
                    if (!Validators.isBlank(anonymousId)) {
                        eventProperties.put("$anon_distinct_id", anonymousId);
                    } else {
                        queue = instance.config;
                        if (queue != null) {
                            Logger logger = queue.logger;
                            if (logger != null) {
                                logger.log("identify called with invalid anonymousId: " + anonymousId + '.');
                            }
                        }
                    }
                }

                boolean sameId = oldDistinctId.equals(distinctId);
                boolean newIdentity;
                boolean sameIdentity;
                // The path is chosen and identified is set under one lock, so two concurrent calls
                // cannot both take a first-identification path.
                synchronized (instance.identifiedLock) {
                    boolean isIdentified = instance.isIdentified();
                    // Example: anonymous id a1 and identify("u1"). The ids differ and the user is
                    // not identified, so newIdentity is true. A later identify("u2") finds
                    // isIdentified true, so neither flag is set.
                    newIdentity = !sameId && !isIdentified;
                    sameIdentity = sameId && !isIdentified;
                    if (newIdentity || sameIdentity) {
                        instance.setIdentified(true);
                    }
                }

                if (newIdentity || sameIdentity) {
                    SessionFlusher.flush(instance.config);
                }

                if (newIdentity) {
                    AnalyticsInterface.captureWithDefaults(instance, "$identify", distinctId, eventProperties, userProperties, userPropertiesSetOnce, null, 96);
                    queue = instance.config;
                    if (queue == null || !queue.reuseAnonymousId) {
                        if (!Validators.isBlank(oldDistinctId)) {
                            // The former distinct id becomes the stored anonymousId, except when
                            // the anonymous id is reused.
                            instance.getPreferences().setValue("anonymousId", oldDistinctId);
                        } else {
                            queue = instance.config;
                            if (queue != null) {
                                Logger logger = queue.logger;
                                if (logger != null) {
                                    logger.log("identify called with invalid former distinctId: " + oldDistinctId + '.');
                                }
                            }
                        }
                    }

                    instance.getPreferences().setValue("distinctId", distinctId);
                    instance.storePersonProperties(userProperties, userPropertiesSetOnce);
                    instance.isOptedOut();
                    PushIdentityManager pushManager = instance.pushManager;
                    if (pushManager != null) {
                        // The push identity work runs on the push manager's executor, not on the
                        // calling thread.
                        EventFileUtils.executeSafely(new PushTask(pushManager, 0), pushManager.executor);
                    }
                    if (instance.reloadFeatureFlagsOnChange) {
                        queue = instance.config;
                        instance.reloadFeatureFlags(queue != null ? queue.onFeatureFlags : null);
                    }
                } else if (sameIdentity) {
                    instance.getPreferences().setValue("distinctId", distinctId);
                    instance.storePersonProperties(userProperties, userPropertiesSetOnce);

                    Map setProperties;
                    if (userProperties == null) {
                        // Missing maps are replaced with empty ones for the $set event, while the
                        // hash below uses the original arguments.
                        setProperties = EmptyMaps.EMPTY;
                    } else {
                        setProperties = userProperties;
                    }

                    Map setOnceProperties;
                    if (userPropertiesSetOnce == null) {
                        setOnceProperties = EmptyMaps.EMPTY;
                    } else {
                        setOnceProperties = userPropertiesSetOnce;
                    }

                    AnalyticsInterface.captureWithDefaults(instance, "$set", distinctId, null, setProperties, setOnceProperties, null, 100);

                    synchronized (instance.setHashLock) {
                        // Recording the hash lets the third branch drop an identical follow-up
                        // call.
                        instance.lastSetHash = instance.propertiesHash(distinctId, userProperties, userPropertiesSetOnce);
                    }

                    // Flags reload here only when some property was actually given.
                    if ((userProperties != null && userProperties.isEmpty() == false || userPropertiesSetOnce != null && userPropertiesSetOnce.isEmpty() == false) && instance.reloadFeatureFlagsOnChange) {
                        EventQueue queue1 = instance.config;
                        instance.reloadFeatureFlags(queue1 != null ? queue1.onFeatureFlags : null);
                    }
                } else if (sameId && (userProperties != null && userProperties.isEmpty() == false || userPropertiesSetOnce != null && userPropertiesSetOnce.isEmpty() == false)) {
                    // Duplicate check: the hash of this id and both maps is compared with the last
                    // recorded hash, and a match means the same $set was already sent, so nothing
                    // is captured. Comparison and update share setHashLock, so two equal
                    // concurrent calls send at most one event.
                    String hash = instance.propertiesHash(distinctId, userProperties, userPropertiesSetOnce);
                    synchronized (instance.setHashLock) {
                        if (ParamChecks.areEqual(instance.lastSetHash, hash)) {
                            EventQueue queue1 = instance.config;
                            if (queue1 != null) {
                                Logger logger = queue1.logger;
                                if (logger != null) {
                                    logger.log("A duplicate identify call was made with the same properties. The $set event has been ignored.");
                                }
                            }
                            return;
                        }
                        instance.lastSetHash = hash;
                    }

                    AnalyticsInterface.captureWithDefaults(instance, "$set", distinctId, null, userProperties, userPropertiesSetOnce, null, 100);
                } else {
                    EventQueue queue1 = instance.config;
                    if (queue1 != null) {
                        Logger logger = queue1.logger;
                        if (logger != null) {
                            logger.log("already identified with id: " + distinctId + '.');
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts every input; no character sequence is filtered.
     */
    public boolean isFiltered(CharSequence charSequence) {
        return false;
    }

    /**
     * Clears the opt-out state of the shared core and, if it was opted out before, restores flags
     * and replay; then it notifies each integration. The enabled check is repeated under setupLock
     * because close2 may run between the first check and taking the lock.
     */
    public void optIn() {
        AnalyticsCore posthog = AnalyticsCore.shared;

        if (posthog.isEnabled()) {
            // Cached flags are read before setupLock is taken.
            List cachedFlags = posthog.getCachedFlags();
            synchronized (posthog.setupLock) {
                if (!posthog.isEnabled()) {
                    return;
                }
                // Holds the opt-out state from before this call; it gates the flag and replay
                // restore below.
                boolean groupProps = posthog.isOptedOut();
                synchronized (posthog.optOutLock) {
                    EventQueue queue = posthog.config;
                    if (queue != null) {
                        queue.optOut = false;
                    }

                    queue = posthog.config;
                    // The opt-out is persisted when the config asks for it, and also when there is
                    // no config at all.
                    if (queue == null || queue.persistOptOut) {
                        posthog.getPreferences().setValue("opt-out", Boolean.FALSE);
                    }

                    posthog.optOutChanged = true;
                }

                // Calling optIn when not opted out skips flag loading and replay, but integrations
                // are still notified below.
                if (groupProps) {
                    posthog.loadFlagsState(false, posthog.preloadFeatureFlags, cachedFlags);
                    FeatureFlags posthogReplay = posthog.getFeatureFlags();
                    if (posthogReplay != null && posthogReplay.replayActive.get()) {
                        AppConfig appConfig = posthog.config;
                        if (appConfig != null) {
                            posthog.startReplay(appConfig, true);
                        }
                    }
                }
            }

            EventQueue queue = posthog.config;
            if (queue != null) {
                Iterable integrations = queue.getIntegrations();
                ArrayList matching = new ArrayList<>();
                // Only Integration instances are kept. Each is then cast to PushTokenHolder and
                // its task submitted to that holder's executor. Any throw, including a failed
                // cast, is logged for that integration and the loop continues.
                for (Object candidate : integrations) {
                    if (candidate instanceof Integration) {
                        matching.add(candidate);
                    }
                }

                for (Integration integration : (ArrayList<Integration>) matching) {
                    try {
                        PushTokenHolder holder = (PushTokenHolder) integration;
                        EventFileUtils.executeSafely(new RunnableTask(6, holder), holder.executor);
                    } catch (Throwable e) {
                        String message = "Integration " + integration.getClass().getName() + " failed to handle opt-in: " + e + '.';
                        posthog.logError(message);
                    }
                }
            }
        }
    }

    /**
     * Marks the shared core opted out under setupLock and optOutLock. The session is flushed
     * before and ended after only when the core was not already opted out, so a repeated optOut
     * does not end a session twice. Exception steps are cleared either way, and the push task runs
     * after the lock is released.
     */
    public void optOut() {
        AnalyticsCore posthog = AnalyticsCore.shared;
        if (posthog.isEnabled()) {
            synchronized (posthog.setupLock) {
                if (!posthog.isEnabled()) {
                    return;
                }
                boolean groupProps = posthog.isOptedOut();

                if (groupProps == false) {
                    SessionFlusher.flush(posthog.config);
                }

                synchronized (posthog.optOutLock) {
                    EventQueue queue = posthog.config;
                    if (queue != null) {
                        queue.optOut = true;
                    }

                    queue = posthog.config;
                    if (queue == null || queue.persistOptOut) {
                        posthog.getPreferences().setValue("opt-out", Boolean.TRUE);
                    }

                    posthog.optOutChanged = true;
                    ExceptionStepsBuffer steps = posthog.exceptionSteps;
                    if (steps != null) {
                        synchronized (steps.lock) {
                            steps.entries.clear();
                        }
                    }
                }

                if (groupProps == false) {
                    posthog.endSession();
                }
            }

            PushIdentityManager pushManager = posthog.pushManager;
            if (pushManager != null) {
                EventFileUtils.executeSafely(new PushTask(pushManager, 3), pushManager.executor);
            }
        }
    }

    /**
     * Stores a super property in preferences, overwriting any value under the same key. Keys in
     * ReservedKeys.RESERVED are refused with a log.
     */
    public void register(String k, Object v) {
        AnalyticsBase base = AnalyticsCore.shared;
        if (base.isEnabled()) {
            if (ReservedKeys.RESERVED.contains(k)) {
                EventQueue queue = base.config;
                if (queue != null) {
                    Logger logger = queue.logger;
                    if (logger != null) {
                        logger.log("Key: " + k + " is reserved for internal use.");
                    }
                }
            } else {
                base.getPreferences().setValue(k, v);
            }
        }
    }

    /**
     * Drops the user's identity and returns the core to an anonymous, unidentified state with a
     * new session, keeping only the listed preference keys. The old distinct id is read before
     * preferences are cleared, so the push identity task below still receives it.
     */
    public void reset() {
        AnalyticsCore posthog = AnalyticsCore.shared;

        if (posthog.isEnabled()) {
            SessionFlusher.flush(posthog.config);
            String oldDistinctId = posthog.getDistinctId();

            // These keys survive clearExcept. Everything else in preferences is removed, including
            // distinctId and groups.
            String[] keptKeys = new String[]{"version", "build", "deviceId", "sessionReplay", "errorTracking", "capturePerformance", "surveys", "pushOpenedMessageIds", "pushSubscriptionRejected"};

            List keys = new ArrayList<>(new ArrayCollection(keptKeys, true));
            EventQueue queue = posthog.config;
            // With reuseAnonymousId the anonymous id survives as well, so the user keeps the same
            // anonymous identity after reset.
            if (queue != null && queue.reuseAnonymousId) {
                keys.add("anonymousId");
            }

            EventQueue queue2 = posthog.config;
            PostHogSurveysConfig surveysConfig;
            if (queue2 != null) {
                surveysConfig = queue2.surveysConfig;
            } else {
                surveysConfig = null;
            }

            if (surveysConfig != null) {
                // The surveys config object doubles as the lock. Clearing preferences and
                // resetting the survey presentation therefore happen as one step relative to any
                // other block synchronized on it.
                synchronized (surveysConfig) {
                    posthog.getPreferences().clearExcept(CollectionUtils.toSet(keys));

                    try {
                        SurveyPresenter presenter = posthog.surveyPresenter;
                        if (presenter != null) {
                            ((DelayedTask) presenter).resetPresentation();
                        }
                    } catch (Throwable e) {
                        EventQueue queue3 = posthog.config;
                        if (queue3 != null) {
                            Logger logger = queue3.logger;
                            if (logger != null) {
                                logger.log("Resetting survey presentation failed: " + e);
                            }
                        }
                    }
                }
            } else {
                posthog.getPreferences().clearExcept(CollectionUtils.toSet(keys));
            }

            FeatureFlags featureFlags = posthog.getFeatureFlags();
            if (featureFlags != null) {
                featureFlags.clear();
            }

            posthog.eventCache.clear();
            posthog.lastSnapshot = null;
            // setHashLock and identifiedLock are the same locks identify takes, so a concurrent
            // identify sees these fields either before or after they are cleared.
            synchronized (posthog.setHashLock) {
                posthog.lastSetHash = null;
            }

            synchronized (posthog.identifiedLock) {
                posthog.identified = false;
            }

            synchronized (posthog.personLock) {
                posthog.personProcessed = false;
            }

            synchronized (posthog.surveysLock) {
                posthog.cachedSurveys = null;
            }

            posthog.clearCaches();
            // The new session starts only after all state is cleared.
            posthog.startSession();
            posthog.isOptedOut();
            PushIdentityManager pushManager = posthog.pushManager;
            if (pushManager != null) {
                // The task carries the distinct id that was held before the reset.
                EventFileUtils.executeSafely(new IdentityRetryTask(pushManager, 20, oldDistinctId), pushManager.executor);
            }

            if (posthog.reloadFeatureFlagsOnChange) {
                EventQueue queue4 = posthog.config;
                posthog.reloadFeatureFlags(queue4 != null ? queue4.onFeatureFlags : null);
            }
        }
    }

    /**
     * Builds and wires every part of the shared core from the given config, once per core; a
     * second call only logs. An empty project token disables setup, while a token already in use
     * only logs and setup continues. Everything runs under setupLock inside one catch, so a throw
     * is logged and leaves the fields already assigned in place, with isSetup still false if the
     * failure came before it was set.
     */
    public void setup(EventQueue eventQueue) {
        AnalyticsCore posthog = AnalyticsCore.shared;

        synchronized (posthog.setupLock) {
            try {
                if (posthog.isSetup) {
                    eventQueue.logger.log("Setup called despite already being setup!");
                } else {
                    Logger logger = eventQueue.logger;
                    // A NoOpLogger is swapped for a LogcatLogger; any other logger is kept.
                    if (logger instanceof NoOpLogger) {
                        AppConfig config = (AppConfig) eventQueue;
                        logger = new LogcatLogger(15, config);
                    }

                    eventQueue.logger = logger;
                    if (eventQueue.projectToken.length() == 0) {
                        eventQueue.logger.log("PostHog SDK is disabled because the project token is required and was empty after trimming whitespace.");
                    } else {
                        // projectTokens is a set, so add returns false for a token already
                        // present; close2 removes the token again.
                        if (!AnalyticsCore.projectTokens.add(eventQueue.projectToken)) {
                            eventQueue.logger.log("Project token: " + eventQueue.projectToken + " already has a PostHog instance.");
                        }

                        Preferences preferences = eventQueue.preferences;
                        // A config without preferences falls back to the core's default
                        // preferences.
                        eventQueue.preferences = preferences == null ? posthog.defaultPreferences : preferences;

                        AppConfig config = (AppConfig) eventQueue;
                        // One repository is shared by every queue and manager built below.
                        EmojiMetadataRepo repo = new EmojiMetadataRepo(config);

                        // Events and replay snapshots get separate queues, storage paths and
                        // executors from the factory.
                        BatchQueue batchEventsQueueG = (BatchQueue) eventQueue.queueFactory.create(eventQueue, repo, QueueType.BATCH, eventQueue.eventsStoragePath, posthog.batchExecutor);

                        BatchQueue snapshotG = (BatchQueue) eventQueue.queueFactory.create(eventQueue, repo, QueueType.SNAPSHOT, eventQueue.replayStoragePath, posthog.replayExecutor);

                        String host = eventQueue.host;
                        ChannelConfig logsChannel = CompatUtils.createLogsChannel((AppConfig) eventQueue, repo, host);

                        ExecutorService executorService = posthog.logsExecutor;
                        LogsQueue logsQueue = new LogsQueue(eventQueue, logsChannel, executorService);
                        DispatchCallback flagsLoadedCallback = new DispatchCallback(posthog, 3, (AppConfig) eventQueue);

                        ExecutorService flagsExecutor = posthog.flagsExecutor;
                        CoreCallback firstCallback = new CoreCallback(posthog);
                        CoreCallback secondCallback = new CoreCallback(posthog);

                        FeatureFlags posthogReplay = new FeatureFlags(eventQueue, repo, flagsExecutor, firstCallback, secondCallback, flagsLoadedCallback);

                        posthog.optOutChanged = false;

                        EventFlushTask eventFlushTask = new EventFlushTask((AppConfig) eventQueue, repo, posthog.flushExecutor);

                        // The core's queue fields are assigned only after those parts are built,
                        // so a throw while building them leaves these fields as they were.
                        posthog.config = (AppConfig) eventQueue;
                        posthog.eventsQueue = batchEventsQueueG;
                        posthog.replayQueue = snapshotG;
                        posthog.logsQueue = logsQueue;

                        posthog.pushManager = new PushIdentityManager((AppConfig) eventQueue, repo, posthog.pushExecutor, new CoreTask(posthog, 0),
                                new CoreTask(posthog, 1));

                        ExceptionStepsConfig stepsConfig = (ExceptionStepsConfig) eventQueue.errorTracking.exceptionSteps;
                        // The exception steps buffer is created only when enabled with a positive
                        // maxBytes; otherwise exceptionSteps keeps its current value, and close2
                        // and optOut skip it when it is null.
                        if (stepsConfig.enabled) {
                            int maxBytes = stepsConfig.maxBytes;
                            if (maxBytes > 0) {
                                EventSerializer serializer = eventQueue.getSerializer();
                                Logger stepsLogger = eventQueue.logger;
                                posthog.exceptionSteps = new ExceptionStepsBuffer(serializer, stepsLogger);
                            } else {
                                eventQueue.logger.log("Exception steps disabled: maxBytes (" + maxBytes + ") must be greater than 0.");
                            }
                        }

                        eventQueue.featureFlags = posthogReplay;
                        // The flush task and error tracking are added as integrations before
                        // installIntegrations runs, so they are installed together with the rest.
                        eventQueue.addIntegration(eventFlushTask);
                        eventQueue.addIntegration(new ErrorTrackingIntegration((AppConfig) eventQueue));

                        EventSerializer eventSerializer = eventQueue.getSerializer();
                        posthog.installIntegrations((AppConfig) eventQueue, eventSerializer);
                        // isSetup is set before cached state loads and the queues start. Only the
                        // events and logs queues are started here; the replay queue is stored
                        // without being started.
                        posthog.isSetup = true;
                        posthog.loadCachedState();
                        batchEventsQueueG.start();
                        logsQueue.start();

                        posthog.isOptedOut();

                        PushIdentityManager pushIdMgr = posthog.pushManager;
                        if (pushIdMgr != null) {
                            EventFileUtils.executeSafely(new PushTask(pushIdMgr, 2), pushIdMgr.executor);
                        }

                        // This is the hook that close2 clears.
                        GlobalHooks.current = new CoreHandler((AppConfig) eventQueue, 0, posthog);
                        posthog.startSession();
                        EventQueue queue = posthog.config;
                        // Flags state is loaded only when the core is not opted out; optIn loads
                        // it later if the user opts back in.
                        posthog.preloadFeatureFlags = queue != null && queue.preloadFeatureFlags;
                        if (posthog.isOptedOut() == false) {
                            EventQueue queue2 = posthog.config;
                            posthog.loadFlagsState(true, queue2 != null && queue2.preloadFeatureFlags, posthog.getCachedFlags());
                        }

                        if (posthog.reloadFeatureFlagsOnChange) {
                            FeatureFlags cachedFlags = posthog.getFeatureFlags();
                            // Both flag callbacks are registered only when cached flags are
                            // already non-empty.
                            if (cachedFlags != null && !((Map) cachedFlags.flags).isEmpty()) {
                                posthog.registerFlagsCallback(posthog.flagsCallback);
                                posthog.registerFlagsCallback(eventQueue.onFeatureFlags);
                            }

                            // With remote config, flags load through a FlagsLoadTask on the flags
                            // executor, using the stored groups, the distinct id and, unless it is
                            // reused, the anonymous id. Without remote config they reload only if
                            // loadFeatureFlagsOnStart is set. Both paths run only when
                            // reloadFeatureFlagsOnChange is on.
                            if (eventQueue.remoteConfig) {
                                InternalFlagsCallback internalCallback = posthog.flagsCallback;
                                FeatureFlagsCallback callback = eventQueue.onFeatureFlags;
                                Object storedGroups = posthog.getPreferences().getValue("groups", null);
                                Map groups = storedGroups instanceof Map ? (Map) storedGroups : null;
                                String distinctId = posthog.getDistinctId();
                                EventQueue queue3 = posthog.config;
                                String anonymousId = queue3 != null && queue3.reuseAnonymousId ? null : posthog.getAnonymousId();
                                FeatureFlags controllers = posthog.getFeatureFlags();
                                if (controllers != null) {
                                    FlagsLoadTask loadTask = new FlagsLoadTask(controllers, internalCallback, callback, distinctId, anonymousId, groups, 0);
                                    EventFileUtils.executeSafely(loadTask, controllers.executor);
                                }
                            } else if (eventQueue.loadFeatureFlagsOnStart) {
                                posthog.reloadFeatureFlags(eventQueue.onFeatureFlags);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                eventQueue.logger.log("Setup failed: " + e + ".");
            }
        }
    }
}
