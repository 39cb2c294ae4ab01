/*
 * Static helpers that smooth over Android API-level differences, plus factories that assemble
 * three ChannelConfig objects. The permission helpers treat POST_NOTIFICATIONS specially below API
 * 33. Receiver registration and foreground-service start pick a call by SDK_INT. The two scroll
 * helpers derive scrollbar extent and range from the first and last laid-out children. The two
 * encrypted-setting methods share one lock, CompatUtils.class, so they never run at the same time.
 * addSuppressedSafely and closeQuietly send every failure through rethrow, which throws the
 * original Throwable unchanged, checked or not, instead of wrapping it.
 */
package app.compat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import api.ApiFailure;

import config.EventQueue;
import channel.Slot;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.play_billing.u0_2;
import com.pravera.flutter_foreground_task.service.ForegroundService;

import config.AppConfig;
import config.AppConfigTask;

import continuation.InterceptableContinuation;

import core.LazyHolder;

import coreapp.NotifierWrapper;
import coreapp.RequestCodeValidator;

import kotlin.coroutines.Continuation;
import coroutines.IntKey;

import repository.EmojiMetadataRepo;

import events.ChannelConfig;
import events.EventsDefaults;
import events.LogsEvents;
import events.QueueSink;
import events.QueueSource;
import events.RepoMapper;
import events.SnapshotsEvents;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import mapping.Mapper;

import platform.CompatBridge;

import push.PushTokenTask;

import recycler.ItemState;
import recycler.OrientationHelper;
import recycler.RecyclerLayout;
import recycler.RecyclerLayoutParams;

import sdkversion.SdkVersionHolder;

import source.Source;

import status.StatusConverter;

import suppressed.SuppressedHolder;

import checks.ParamChecks;

import tasks.CompletionSource;

import text.StringUtils;

import util.MetadataReader;

/**
 * Abstract and made only of static members, so callers use it without an instance.
 */
public abstract class CompatUtils {
    // Values in "vkeyid_settings" are stored encrypted; failures yield null.
    public static String getDecryptedSetting(Context context, String key) {
        // Same class lock as putEncryptedSetting, so a read and a write through these methods are
        // serialized.
        synchronized (CompatUtils.class) {
            String value = null;
            if (context == null || MetadataReader.isEmpty("vkeyid_settings") || MetadataReader.isEmpty(key)) {
                return null;
            }
            try {
                // A missing key reads as the empty default, which the next check turns into a null
                // result.
                String string = context.getSharedPreferences("vkeyid_settings", 0).getString(key, "");
                if (!MetadataReader.isEmpty(string)) {
                    value = u0_2.s(u0_2.b(), string);
                    return value;
                }
            } catch (Throwable e) {
                // If decryption throws, value was never assigned, so this also returns null.
                return value;
            }
        }
        return null;
    }

    // Encrypts the value and stores it in "vkeyid_settings"; failures are ignored.
    public static void putEncryptedSetting(Context context, String key, String value) {
        synchronized (CompatUtils.class) {
            // Only context and key are checked; value goes to encryption as given.
            if (MetadataReader.isEmpty("vkeyid_settings") || MetadataReader.isEmpty(key) || context == null) {
                return;
            }
            try {
                String encrypted = u0_2.f(u0_2.b(), value);
                HashMap map = new HashMap<>();
                map.put(key, encrypted);
                // The key and its ciphertext are handed over as a one-entry map.
                MetadataReader.putAll(context, "vkeyid_settings", map);
            } catch (Throwable e) {}
        }
    }

    public static void addSuppressedSafely(Throwable throwable, Throwable exception) {
        try {
            ParamChecks.checkParam("<this>", throwable);
            ParamChecks.checkParam("exception", exception);
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // passing the same object is skipped instead.
            if (throwable != exception) {
                Integer sdkLevel = SdkVersionHolder.LEVEL;
                // A null level counts as new enough for the direct call.
                if (sdkLevel == null || sdkLevel.intValue() >= 19) {
                    throwable.addSuppressed(exception);
                } else {
                    // Older runtimes: addSuppressed is reached through reflection
                    Method method = SuppressedHolder.METHOD;
                    // When the reflective method was not found, the exception is dropped without
                    // being attached.
                    if (method != null) {
                        method.invoke(throwable, exception);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here, including a reflection error, escapes as the same Throwable
            // without wrapping.
            throw rethrow(t);
        }
    }

    public static ChannelConfig createEventsChannel(EventQueue eventQueue, EmojiMetadataRepo emojiMetadataRepo, String s) {
        // Events channel: slots 9 and 11 to 15, a queue source and sink over eventQueue in mode 1,
        // a repo mapper in mode 1, and 4096 as the last argument. The snapshots channel uses mode
        // 0 in the same positions.
        return new ChannelConfig("events", s, new Slot(9), new Slot(11), new Slot(12), new Slot(13), new QueueSource(eventQueue, 1),
                new QueueSink(eventQueue, 1), new Slot(14), new RepoMapper(emojiMetadataRepo, 1), EventsDefaults.INSTANCE, new Slot(15), 4096);
    }

    public static int checkPermissionStatus(Context context, String permission) {
        // Null is rejected before any SDK or permission lookup.
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        // Before API 33 notification permission follows whether notifications are enabled
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            // For example, on API 30 a POST_NOTIFICATIONS query returns PERMISSION_GRANTED (0)
            // when notifications are enabled and PERMISSION_DENIED (-1) when they are not, without
            // consulting the manifest.
            return new NotifierWrapper(context).manager.areNotificationsEnabled()
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The check uses the current pid and uid, so it answers for this app's own process.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * With no cause, a failing close throws out of this method. With a cause, the close failure is
     * attached to cause as suppressed and swallowed, so the caller can go on to throw cause. A
     * null closeable does nothing.
     */
    public static final void closeQuietly(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
                return;
            } catch (Throwable closeFailure) {
                addSuppressedSafely(cause, closeFailure);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns 0 unless the layout has children, the state has items, and both endpoint views are
     * non-null.
     */
    public static int computeScrollExtent(ItemState state, OrientationHelper orientationHelper, View startChild, View endChild,
            RecyclerLayout layout, boolean smoothScrollbarEnabled) {
        if (layout.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbarEnabled) {
                ((RecyclerLayoutParams) startChild.getLayoutParams()).getClass();
                throw null;
            }
            // Pixel span from the decorated start of startChild to the decorated end of endChild.
            int extent = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
            int size;
            int padding;
            // Total space along the orientation, without padding
            switch (orientationHelper.orientation) {
                // Orientation 0 measures along width; every other value measures along height.
                case 0:
                    {
                        RecyclerLayout helperLayout = orientationHelper.layout;
                        size = helperLayout.width - helperLayout.getPaddingRight();
                        padding = helperLayout.getPaddingLeft();
                        break;
                    }
                default:
                    {
                        RecyclerLayout helperLayout = orientationHelper.layout;
                        size = helperLayout.height - helperLayout.getPaddingBottom();
                        padding = helperLayout.getPaddingTop();
                        break;
                    }
            }
            // Example: width 1080 with 24 padding on each side gives 1080 - 24 - 24 = 1032. A
            // child span of 1200 returns 1032, and a span of 800 returns 800.
            return Math.min(size - padding, extent);
        }
        return 0;
    }

    public static int computeScrollRange(ItemState state, OrientationHelper orientationHelper, View startChild, View endChild,
            RecyclerLayout layout, boolean smoothScrollbarEnabled) {
        // Same empty and null guards as computeScrollExtent, which yield 0.
        if (layout.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            if (smoothScrollbarEnabled) {
                orientationHelper.getDecoratedEnd(endChild);
                orientationHelper.getDecoratedStart(startChild);
                ((RecyclerLayoutParams) startChild.getLayoutParams()).getClass();
                throw null;
            }
            // With smooth scrolling off, the range is simply the item count, e.g. 50 items gives
            // 50.
            return state.getItemCount();
        }
        return 0;
    }

    /**
     * Returns the continuation that the interceptable continuation supplies. Any other
     * continuation, or a null from intercepted(), gives back the argument unchanged.
     */
    public static Continuation intercepted(Continuation continuation) {
        ParamChecks.checkParam("<this>", continuation);
        InterceptableContinuation interceptable;
        if (continuation instanceof InterceptableContinuation) {
            interceptable = (InterceptableContinuation) continuation;
        } else {
            interceptable = null;
        }
        if (interceptable != null) {
            Continuation interceptedContinuation = interceptable.intercepted();
            if (interceptedContinuation != null) {
                continuation = interceptedContinuation;
            }
        }
        return continuation;
    }

    /**
     * False when the view has no observer or its observer is no longer alive. Calls on a dead
     * ViewTreeObserver throw IllegalStateException, so this can be checked first.
     */
    public static final boolean isViewTreeObserverAlive(View view) {
        ParamChecks.checkParam("<this>", view);
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        return viewTreeObserver != null && viewTreeObserver.isAlive();
    }

    // Stored option wins; otherwise the service's stopWithTask manifest flag is used.
    public static boolean isSetStopWithTaskEnabled(Context context) {
        // Every failure, including a missing service component, falls back to true.
        ParamChecks.checkParam("context", context);
        boolean enabled = true;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS",
                    0);
            // contains is checked first, so the false default of getBoolean never stands in for a
            // stored value.
            if (sharedPreferences.contains("stopWithTask")) {
                return sharedPreferences.getBoolean("stopWithTask", false);
            }
            // enabled is always true here, so the result is whether the lowest bit (value 1) of
            // the service's flags is set.
            return (context.getPackageManager().getServiceInfo(new ComponentName(context, ForegroundService.class), 128).flags
                    & 1) == 0 ? false : enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("b", "isSetStopWithTaskFlag >> The service component cannot be found on the system.");
            return true;
        } catch (Exception e) {
            Log.e("b", "isSetStopWithTaskFlag >> " + e);
            return true;
        }
    }

    public static ChannelConfig createLogsChannel(AppConfig appConfig, EmojiMetadataRepo emojiMetadataRepo, String s) {
        // The AppConfigTask is wrapped in a LazyHolder and given to the Mapper. In the position
        // where the other channels pass a Slot, logs passes null, and its last argument is 6144.
        AppConfigTask appConfigTask = new AppConfigTask(appConfig, 1);
        LazyHolder lazyHolder = new LazyHolder(appConfigTask);
        return new ChannelConfig("logs", s, new Slot(10), new Slot(16), new Slot(17), new Slot(18), new PushTokenTask(2, appConfig),
                new Source(2, appConfig), new Slot(19), new Mapper(emojiMetadataRepo, 2, lazyHolder), LogsEvents.INSTANCE, null, 6144);
    }

    /**
     * Both newer paths pass the same flags value, 2. Below API 26, registerReceiver is called with
     * no broadcast permission and no handler.
     */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            CompatBridge.registerReceiverApi33(context, receiver, filter, 2);
        } else if (sdk >= 26) {
            CompatBridge.registerReceiverApi26(context, receiver, filter, 2);
        } else {
            context.registerReceiver(receiver, filter, null, null);
        }
    }

    /**
     * Example: ["CAMERA", "POST_NOTIFICATIONS"] on API 30 records index 1, so remaining is
     * ["CAMERA"]. If only POST_NOTIFICATIONS is asked for, nothing is requested. A null array
     * throws NullPointerException at the loop.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        HashSet set = new HashSet<>();
        int index = 0;
        for (int i = 0; i < permissions.length; i++) {
            // One null or empty entry fails the whole request before anything is filtered.
            if (TextUtils.isEmpty(permissions[i])) {
                throw new IllegalArgumentException(StringUtils.concat(new StringBuilder("Permission request for permissions "),
                        Arrays.toString(permissions), " must not contain null or empty values"));
            }
            // Notification permission does not exist before API 33
            if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                // Indexes are recorded rather than strings, so each duplicate entry is removed on
                // its own.
                set.add(i);
            }
        }
        int size = set.size();
        String[] remaining = size > 0 ? new String[permissions.length - size] : permissions;
        if (size > 0) {
            // When every entry was filtered out, no request is made, so no permission-result
            // callback follows.
            if (size == permissions.length) {
                return;
            }
            int next = 0;
            // Copies the kept entries in their original order into the shorter array.
            for (; index < permissions.length; index++) {
                if (!set.contains(index)) {
                    remaining[next] = permissions[index];
                    next++;
                }
            }
        }
        // An activity that implements RequestCodeValidator may check requestCode before anything
        // is sent.
        if (activity instanceof RequestCodeValidator) {
            ((RequestCodeValidator) activity).validateRequestPermissionsRequestCode(requestCode);
        }
        // When nothing was filtered, the caller's own array is passed through.
        activity.requestPermissions(remaining, requestCode);
    }

    public static void setResultOrApiException(Status status, Object obj, CompletionSource taskCompletionSource) {
        // On success the task completes with obj. Otherwise the status is converted and
        // becomes the task's exception.
        if (status.isSuccess()) {
            taskCompletionSource.setResult(obj);
            return;
        }
        ApiFailure failure = StatusConverter.toException(status);
        taskCompletionSource.task.setException(failure);
    }

    /**
     * Below API 33, POST_NOTIFICATIONS always answers false. API 31 asks PackageManager
     * reflectively, and every other level asks the activity.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return false;
        }
        if (sdk >= 32) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        if (sdk == 31) {
            // API 31 answers through PackageManager, looked up reflectively
            boolean booleanValue;
            try {
                PackageManager packageManager = activity.getApplication().getPackageManager();
                Class[] parameterTypes = {String.class};
                booleanValue = (Boolean) PackageManager.class.getMethod("shouldShowRequestPermissionRationale", parameterTypes)
                        .invoke(packageManager, permission);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // A missing method or a failed reflective call falls back to the activity's own
                // answer.
                booleanValue = activity.shouldShowRequestPermissionRationale(permission);
            }
            return booleanValue;
        }
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static ChannelConfig createSnapshotsChannel(EventQueue eventQueue, EmojiMetadataRepo emojiMetadataRepo, String s) {
        // Snapshots channel: slots 20 and 4 to 8, queue source and sink over eventQueue in mode 0,
        // a repo mapper in mode 0, and an IntKey(17) where the other channels pass an int.
        return new ChannelConfig("snapshots", s, new Slot(20), new Slot(4), new Slot(5), new Slot(6), new QueueSource(eventQueue, 0),
                new QueueSink(eventQueue, 0), new Slot(7), new RepoMapper(emojiMetadataRepo, 0), SnapshotsEvents.INSTANCE, new Slot(8), new IntKey(17));
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // Below API 26, a plain startService call is used.
        if (Build.VERSION.SDK_INT >= 26) {
            CompatBridge.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    // Mixes the bits of an int for hashing
    public static int hashInt(int value) {
        // Both products are computed in long and cast back to int, which gives 32-bit wraparound.
        // For example, hashInt(0) is 0.
        return (int) (Integer.rotateLeft((int) (value * -862048943L), 15) * 461845907L);
    }

    /**
     * Type erasure lets a checked Throwable pass as unchecked. The RuntimeException return type
     * exists only so callers can write throw rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
