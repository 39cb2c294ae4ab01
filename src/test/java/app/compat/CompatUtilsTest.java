/*
 * Exercises CompatUtils' static helpers against Robolectric's shadows. It covers encrypted
 * settings, suppressed exceptions and quiet closing, runtime permission requests, receiver and
 * foreground-service registration, the stopWithTask lookup, scroll metrics, continuation
 * unwrapping and completing a task from a Status. Tests that change global platform state, such as
 * Build.VERSION.SDK_INT, package manager entries or shared preferences, put it back within the
 * same test.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import api.ApiFailure;

import com.google.android.gms.common.api.Status;
import com.pravera.flutter_foreground_task.service.ForegroundService;

import continuation.InterceptableContinuation;

import coreapp.RequestCodeValidator;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import recycler.ItemState;
import recycler.OrientationHelper;
import recycler.RecyclerLayout;

import tasks.CompletionSource;

@RunWith(RobolectricTestRunner.class)
public class CompatUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records every request code passed to the validation hook, so the test can see that
     * requestPermissions calls it.
     */
    public static class ValidatingActivity extends Activity implements RequestCodeValidator {
        final List<Integer> validated = new ArrayList<>();

        @Override
        public void validateRequestPermissionsRequestCode(int requestCode) {
            validated.add(requestCode);
        }
    }

    /**
     * A continuation whose intercepted() returns the wrapped one; one wrapping null stands at the
     * end of a chain.
     */
    static final class Cont implements Continuation<Object>, InterceptableContinuation {
        final Continuation wrapped;

        Cont(Continuation wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        /**
         * Left empty because no test resumes it.
         */
        @Override
        public void resumeWith(Object result) {
        }

        @Override
        public Continuation intercepted() {
            return wrapped;
        }
    }

    @Test
    public void encryptedSettingsRoundTrip() {
        // The value lands in the vkeyid_settings preferences in a form different from the plain
        // text.
        CompatUtils.putEncryptedSetting(app, "k", "v");
        assertEquals("v", CompatUtils.getDecryptedSetting(app, "k"));
        SharedPreferences stored = app.getSharedPreferences("vkeyid_settings", 0);
        assertNotEquals("v", stored.getString("k", null));
        // Text that is not cipher output, a missing key, an empty key and a null context all read
        // as null.
        stored.edit().putString("bad", "not cipher").commit();
        assertNull(CompatUtils.getDecryptedSetting(app, "bad"));
        assertNull(CompatUtils.getDecryptedSetting(app, "missing"));
        assertNull(CompatUtils.getDecryptedSetting(app, ""));
        assertNull(CompatUtils.getDecryptedSetting(null, "k"));
    }

    @Test
    public void suppressedErrorsAndClosing() {
        Throwable a = new RuntimeException("a");
        Throwable b = new RuntimeException("b");
        CompatUtils.addSuppressedSafely(a, b);
        // Throwable.addSuppressed throws IllegalArgumentException on self-suppression, so this
        // call must be skipped for the array to hold only b.
        CompatUtils.addSuppressedSafely(a, a);
        assertArrayEquals(new Throwable[] {b}, a.getSuppressed());
        IOException closeError = new IOException("close");
        Closeable failing = () -> {
            throw closeError;
        };
        Throwable primary = new IllegalStateException();
        // With a primary error, the close failure is attached to it and swallowed. With none, the
        // same IOException is rethrown, and a null closeable does nothing.
        CompatUtils.closeQuietly(failing, primary);
        assertArrayEquals(new Throwable[] {closeError}, primary.getSuppressed());
        assertSame(closeError, assertThrows(IOException.class, () -> CompatUtils.closeQuietly(failing, null)));
        CompatUtils.closeQuietly(null, null);
    }

    @Test
    public void runtimePermissions() {
        String camera = "android.permission.CAMERA";
        // The results follow PackageManager: -1 for denied, 0 for granted.
        assertEquals(-1, CompatUtils.checkPermissionStatus(app, camera));
        shadowOf(app).grantPermissions(camera);
        assertEquals(0, CompatUtils.checkPermissionStatus(app, camera));
        ValidatingActivity activity = Robolectric.buildActivity(ValidatingActivity.class).setup().get();
        CompatUtils.requestPermissions(activity, new String[] {camera}, 7);
        assertEquals(List.of(7), activity.validated);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Before API 33 the notification permission is left out of the platform request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            CompatUtils.requestPermissions(activity, new String[] {camera, "android.permission.POST_NOTIFICATIONS"}, 9);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertArrayEquals(new String[] {camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // An empty entry is refused before any request, and the message lists the whole array.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> CompatUtils.requestPermissions(activity, new String[] {camera, ""}, 8));
        assertEquals("Permission request for permissions [" + camera + ", ] must not contain null or empty values", e.getMessage());
        assertFalse(CompatUtils.shouldShowRationale(activity, camera));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertTrue(CompatUtils.shouldShowRationale(activity, camera));
    }

    @Test
    public void receiversServicesAndStopWithTask() throws Exception {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        CompatUtils.registerReceiverCompat(app, receiver, new IntentFilter("test.PING"));
        app.sendBroadcast(new Intent("test.PING"));
        // Broadcasts are delivered on the main looper, which must be idled before the receiver
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("test.PING"), received);
        Intent service = new Intent(app, ForegroundService.class);
        CompatUtils.startForegroundServiceCompat(app, service);
        // The started service is the very intent passed in.
        assertSame(service, shadowOf(app).getNextStartedService());
        // The manifest entry has no stopWithTask flag; a stored option wins over the flag.
        assertFalse(CompatUtils.isSetStopWithTaskEnabled(app));
        ComponentName name = new ComponentName(app, ForegroundService.class);
        ServiceInfo info = app.getPackageManager().getServiceInfo(name, 0);
        // ServiceInfo.FLAG_STOP_WITH_TASK is 1, so the lookup now reports true.
        info.flags = 1;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        assertTrue(CompatUtils.isSetStopWithTaskEnabled(app));
        SharedPreferences options = app.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS", 0);
        options.edit().putBoolean("stopWithTask", false).commit();
        assertFalse(CompatUtils.isSetStopWithTaskEnabled(app));
        options.edit().clear().commit();
        // Once the service is removed the lookup cannot find it, returns true and logs the failure
        // under tag "b".
        shadowOf(app.getPackageManager()).removeService(name);
        assertTrue(CompatUtils.isSetStopWithTaskEnabled(app));
        assertTrue(ShadowLog.getLogsForTag("b").get(0).msg.startsWith("isSetStopWithTaskFlag >> "));
    }

    @Test
    public void scrollMetrics() {
        FrameLayout container = new FrameLayout(app);
        container.setPadding(20, 10, 20, 10);
        container.layout(0, 0, 1080, 500);
        RecyclerLayout layout = new RecyclerLayout(container);
        OrientationHelper horizontal = new OrientationHelper(layout, 0);
        ItemState items = new ItemState(50);
        View start = new View(app);
        View end = new View(app);
        // Before the views are added and laid out, the extent is 0.
        assertEquals(0, CompatUtils.computeScrollExtent(items, horizontal, start, end, layout, true));
        container.addView(start);
        container.addView(end);
        start.layout(100, 0, 200, 600);
        end.layout(300, 0, 400, 50);
        // Extent spans from the start view's left to the end view's right: 400 - 100 = 300.
        assertEquals(300, CompatUtils.computeScrollExtent(items, horizontal, start, end, layout, true));
        end.layout(1000, 0, 1300, 50);
        // 1300 - 100 = 1200 exceeds the padded width 1080 - 20 - 20 = 1040, so it is capped at
        // 1040.
        assertEquals(1040, CompatUtils.computeScrollExtent(items, horizontal, start, end, layout, true));
        // Vertically the start view spans 600, above the padded height 500 - 10 - 10 = 480, so the
        // cap gives 480.
        assertEquals(480, CompatUtils.computeScrollExtent(items, new OrientationHelper(layout, 1), start, start, layout, true));
        assertEquals(0, CompatUtils.computeScrollExtent(new ItemState(0), horizontal, start, end, layout, true));
        // With smooth scrolling off, the range is the item count, 50.
        assertEquals(50, CompatUtils.computeScrollRange(items, horizontal, start, end, layout, false));
        // A layout made before its host is laid out follows the host's size.
        FrameLayout host = new FrameLayout(app);
        OrientationHelper early = new OrientationHelper(new RecyclerLayout(host), 0);
        host.setPadding(15, 0, 25, 0);
        View first = new View(app);
        View last = new View(app);
        host.addView(first);
        host.addView(last);
        host.layout(0, 0, 720, 500);
        first.layout(5, 0, 100, 50);
        last.layout(300, 0, 400, 50);
        // 400 - 5 = 395 fits within 720 - 15 - 25 = 680.
        assertEquals(395, CompatUtils.computeScrollExtent(items, early, first, last, early.layout, true));
        host.layout(0, 0, 300, 500);
        first.layout(5, 0, 100, 50);
        last.layout(300, 0, 400, 50);
        // After the host shrinks to 300, the cap becomes 300 - 40 = 260, below 395.
        assertEquals(260, CompatUtils.computeScrollExtent(items, early, first, last, early.layout, true));
    }

    @Test
    public void interceptedViewTreeObserverAndHash() {
        Cont plain = new Cont(null);
        // Unwrapping follows intercepted() until a continuation returns null and gives that one
        // back; a null argument throws.
        assertSame(plain, CompatUtils.intercepted(new Cont(plain)));
        assertSame(plain, CompatUtils.intercepted(plain));
        assertThrows(NullPointerException.class, () -> CompatUtils.intercepted(null));
        assertTrue(CompatUtils.isViewTreeObserverAlive(new View(app)));
        // Pins the hash of 1 so any change to the mixing shows up here.
        assertEquals(-1017931171, CompatUtils.hashInt(1));
    }

    @Test
    public void statusCompletesTheTask() {
        CompletionSource ok = new CompletionSource();
        // Status code 0 sets the given result. Code 8 fails the task with an ApiFailure whose
        // message is "code: message".
        CompatUtils.setResultOrApiException(new Status(0, null), "x", ok);
        assertEquals("x", ok.task.getResult());
        CompletionSource failed = new CompletionSource();
        CompatUtils.setResultOrApiException(new Status(8, "busy"), "x", failed);
        assertEquals("8: busy", ((ApiFailure) failed.task.getException()).getMessage());
    }
}
