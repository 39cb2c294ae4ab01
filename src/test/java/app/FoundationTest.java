/*
 * Checks small platform helpers under Robolectric: preference and system-config storage reached
 * through a_2 and u0_2, SDK preview codename comparison, thread naming and the shared task pool,
 * and a binder wrapper around a byte array. The risk_cfg system property is cleared after every
 * test, because the config test sets it and later reads depend on whether it exists.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;


import app.threading.NamedThreadFactory;
import app.threading.TaskExecutor;
import app.wrapper.ObjectWrapperBytes;

import com.alipay.apmobilesecuritysdk.f.a_2;
import com.google.android.gms.internal.play_billing.u0_2;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import y.SdkVersion;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearConfig() {
        // Clearing here also covers a config test that fails partway with the property still set.
        System.clearProperty("risk_cfg");
    }

    @Test
    public void encryptedPreferencesRoundTrip() throws Exception {
        a_2.a(context, "prefs", "key", "v");
        String stored = context.getSharedPreferences("prefs", 0).getString("key", null);
        // The test expects the stored string to differ from the written value while the
        // three-argument read returns it.
        assertNotEquals("v", stored);
        assertEquals("v", a_2.a(context, "prefs", "key"));
        assertEquals("v", u0_2.s(u0_2.b(), stored));

        // A corrupted stored value and a missing key both read as null, writing null removes the
        // key, and a null context reads null.
        context.getSharedPreferences("prefs", 0).edit().putString("key", "garbage!").commit();
        assertNull(a_2.a(context, "prefs", "key"));
        assertNull(a_2.a(context, "prefs", "missing"));
        a_2.a(context, "prefs", "key", null);
        assertFalse(context.getSharedPreferences("prefs", 0).contains("key"));
        assertNull(a_2.a((Context) null, "prefs", "key"));
    }

    @Test
    public void systemConfigIsReadFromPropertyOrFileAndWritten() throws Exception {
        // The property holds a JSON object whose values come from u0_2.f; a key missing from it
        // reads as null.
        System.setProperty("risk_cfg", new JSONObject().put("k", u0_2.f(u0_2.b(), "v")).toString());
        assertEquals("v", a_2.a("risk_cfg", "k"));
        assertNull(a_2.a("risk_cfg", "other"));

        a_2.a("risk_cfg", "k", "new");
        assertEquals("new", a_2.a("risk_cfg", "k"));
        // With the property gone, reads fall back to the file under external storage, which
        // requires storage to be mounted.
        System.clearProperty("risk_cfg");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), ".SystemConfig");
        dir.mkdirs();
        File file = new File(dir, "risk_cfg");
        Files.write(file.toPath(), new JSONObject().put("k", u0_2.f(u0_2.b(), "w")).toString().getBytes());
        assertEquals("w", a_2.a("risk_cfg", "k"));
        // The property is cleared again after this write, and both keys still read back, so the
        // write also reached the file.
        a_2.a("risk_cfg", "j", "new");
        System.clearProperty("risk_cfg");
        assertEquals("w", a_2.a("risk_cfg", "k"));
        assertEquals("new", a_2.a("risk_cfg", "j"));
    }

    @Test
    public void previewCodenamesCompareAndReleaseNeverCounts() {
        // Expected: an earlier codename against a later preview codename is true whatever the
        // letter case, a later one against an earlier one is false, and the release marker REL
        // never counts as a preview.
        assertTrue(SdkVersion.isAtLeastPreview("Tiramisu", "UPSIDEDOWNCAKE"));
        assertFalse(SdkVersion.isAtLeastPreview("VanillaIceCream", "Tiramisu"));
        assertFalse(SdkVersion.isAtLeastPreview("Tiramisu", "REL"));
        // Both hold at the SDK level Robolectric runs this test with.
        assertTrue(SdkVersion.isAtLeastTiramisu());
        assertTrue(SdkVersion.isAtLeastVanillaIceCream());
    }

    @Test
    public void threadsAreNamedByKindAndThePoolRunsTasks() throws Exception {
        // Kind 0 numbers its threads per factory from 1, kind 1 numbers from 0, and the String
        // constructor uses the name as given and makes a daemon thread.
        NamedThreadFactory helper = new NamedThreadFactory(0);
        assertEquals("MspTaskHelper NEW #1", helper.newThread(() -> { }).getName());
        assertEquals("MspTaskHelper NEW #2", helper.newThread(() -> { }).getName());
        NamedThreadFactory disk = new NamedThreadFactory(1);
        assertEquals("arch_disk_io_0", disk.newThread(() -> { }).getName());
        assertEquals("arch_disk_io_1", disk.newThread(() -> { }).getName());
        Thread daemon = new NamedThreadFactory("worker").newThread(() -> { });
        assertEquals("worker", daemon.getName());
        assertTrue(daemon.isDaemon());

        String[] pooled = new String[1];
        CountDownLatch ran = new CountDownLatch(1);
        // Pool threads carry kind 0's naming, which the assertion below checks by prefix.
        TaskExecutor.execute(() -> {
            pooled[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(pooled[0], pooled[0].startsWith("MspTaskHelper NEW #"));
    }

    @Test
    public void bytesAreWrappedAsObjectWrapperBinder() throws Exception {
        byte[] data = {1, 2};
        ObjectWrapperBytes wrapper = new ObjectWrapperBytes(data);
        // The wrapper keeps the caller's array rather than a copy and answers its own
        // IObjectWrapper descriptor with itself.
        assertSame(data, wrapper.data);
        assertEquals("com.google.android.gms.dynamic.IObjectWrapper", wrapper.getInterfaceDescriptor());
        assertSame(wrapper, wrapper.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper"));
    }
}
