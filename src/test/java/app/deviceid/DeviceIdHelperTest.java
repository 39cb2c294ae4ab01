/*
 * Tests DeviceIdHelper, whose integer constructor argument picks what get, getOaid and
 * getTimestamp do. It covers identifier lookups through bound vendor services and content
 * providers, a risk report through a local report server, credential error mapping, emoji span
 * deletion, result relaying and executor and scheduler setup. Lookups cache results in
 * DeviceIdHelper's static fields and in OpenIdManager's cache, so resetStatics clears them after
 * each test, and one test also calls it midway to start over.
 */
package app.deviceid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.InputConnection;

import apdid.ApdidRequest;
import apdid.ApdidResult;
import app.task.SchedulerConfig;
import app.task.PriorityConfig;
import cn.nubia.provider.deviceid.DataIdProvider;
import com.alipay.tscenter.biz.rpc.report.general.LocalReportServer;
import com.android.id.impl.IdProviderImpl;
import com.huawei.hwid.OpenIdsService;
import com.meizu.flyme.openidsdk.OpenIdProvider;
import com.samsung.android.deviceidservice.DeviceIdService;
import com.vivo.vms.IdProvider;
import credentials.CredentialCanceledException;
import credentials.CredentialInterruptedException;
import credentials.NoCredentialsException;
import credentials.SelectorException;
import emoji.EmojiReplacementSpan;
import identifier.IdentifierManagerHolder;
import openid.OpenIdManager;
import openid.OpenIdValue;
import priority.TaskPriority;
import report.DataReporter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Quits the work thread first so no queued lookup writes the statics after they are nulled. An
     * expiresAt of 0 marks the cached value stale, as the provider test shows when it forces a new
     * query.
     */
    @After
    public void resetStatics() {
        if (DeviceIdHelper.workThread != null) {
            DeviceIdHelper.workThread.quit();
        }
        DeviceIdHelper.instance = null;
        DeviceIdHelper.sqlWorker = null;
        DeviceIdHelper.oaid = null;
        DeviceIdHelper.pendingOaid = null;
        DeviceIdHelper.contentObserver = null;
        ((OpenIdValue) OpenIdManager.getInstance().cache).expiresAt = 0;
    }

    @Test
    public void oaidFromBoundVendorServices() {
        ShadowApplication shadow = shadowOf(app);
        // Binding then calls onServiceConnected within bindService, so getOaid can return its
        // value in the same call.
        shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent huawei = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        ComponentName cn = new ComponentName("com.huawei.hwid", "Ids");
        shadow.setComponentNameAndServiceForBindServiceForIntent(huawei, cn, new OpenIdsService("s1"));
        // Helper 6 prefixes the service's value with "hw-" and unbinds afterwards, adding one
        // unbound connection.
        assertEquals("hw-s1", new DeviceIdHelper(6).getOaid(app));
        assertEquals(1, shadow.getUnboundServiceConnections().size());
        // The service refuses (no account): null, still unbound.
        shadow.setComponentNameAndServiceForBindServiceForIntent(huawei, cn, new OpenIdsService(null));
        assertNull(new DeviceIdHelper(6).getOaid(app));
        assertEquals(2, shadow.getUnboundServiceConnections().size());
        // When binding fails, the result is null and the unbound count stays at 2, since nothing
        // was bound.
        shadow.declareActionUnbindable(huawei.getAction());
        assertNull(new DeviceIdHelper(6).getOaid(app));
        assertEquals(2, shadow.getUnboundServiceConnections().size());

        Intent samsung = new Intent().setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        shadow.setComponentNameAndServiceForBindServiceForIntent(samsung, samsung.getComponent(), new DeviceIdService("s2"));
        // Helper 9 prefixes "sm-".
        assertEquals("sm-s2", new DeviceIdHelper(9).getOaid(app));
        assertEquals(3, shadow.getUnboundServiceConnections().size());
    }

    @Test
    public void oaidFromVendorProviders() {
        assertNull(new DeviceIdHelper(7).getOaid(app));
        assertNull(new DeviceIdHelper(8).getOaid(app));
        OpenIdManager.getInstance().refresh(app); // forget the cached "not supported"

        OpenIdProvider meizu = Robolectric.setupContentProvider(OpenIdProvider.class, "com.meizu.flyme.openidsdk");
        meizu.seed = "m";
        // The first provider answer is cached: a new seed changes nothing and the provider is
        // queried once. After expiry and a changed code, a fresh query returns the new seed, and
        // the value is stored back with a future expiry.
        assertEquals("mz-m-oaid", new DeviceIdHelper(7).getOaid(app));
        meizu.seed = "n";
        assertEquals("mz-m-oaid", new DeviceIdHelper(7).getOaid(app));
        assertEquals(1, meizu.queries);
        OpenIdValue cached = (OpenIdValue) OpenIdManager.getInstance().cache;
        cached.expiresAt = 0;
        meizu.code = 1001;
        assertEquals("mz-n-oaid", new DeviceIdHelper(7).getOaid(app));
        assertEquals("mz-n-oaid", cached.value);
        assertTrue(cached.expiresAt > System.currentTimeMillis());

        Robolectric.setupContentProvider(DataIdProvider.class, "cn.nubia.provider.deviceid.dataid").seed = "b";
        assertEquals("nb-b/oaid", new DeviceIdHelper(8).getOaid(app));

        // Helper 11 matches IdProviderImpl directly. With providerClass null, helper 0 returns
        // null, and the class is put back so later tests still see it.
        assertEquals(new IdProviderImpl().getOAID(app), new DeviceIdHelper(11).getOaid(app));
        Class<?> provider = IdentifierManagerHolder.providerClass;
        IdentifierManagerHolder.providerClass = null;
        assertNull(new DeviceIdHelper(0).getOaid(app));
        IdentifierManagerHolder.providerClass = provider;
    }

    @Test
    public void vivoOaidThroughWorkerAndObserver() {
        // With support flagged "1", helper 10's value is kept in DeviceIdHelper.oaid and the
        // second call is served from it, so the provider sees one query.
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "1");
        IdProvider vivo = Robolectric.setupContentProvider(IdProvider.class, "com.vivo.vms.IdProvider");
        vivo.seed = "v";
        assertEquals("vv-v-OAID", new DeviceIdHelper(10).getOaid(app));
        assertEquals("vv-v-OAID", DeviceIdHelper.oaid);
        assertEquals("vv-v-OAID", new DeviceIdHelper(10).getOaid(app));
        assertEquals(1, vivo.queries);
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        // The helper registers one content observer on the identifier uri. A change notification
        // refreshes the stored value, so the next call returns the new seed.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(uri).size());
        vivo.seed = "w";
        app.getContentResolver().notifyChange(uri, null);
        assertEquals("vv-w-OAID", new DeviceIdHelper(10).getOaid(app));

        // With the statics cleared and support flagged "0", the result is null while the
        // provider's query count still rises to 2.
        resetStatics();
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "0");
        assertNull(new DeviceIdHelper(10).getOaid(app));
        assertEquals(2, vivo.queries);
    }

    @Test
    public void riskReportThroughReportService() throws Exception {
        LocalReportServer server = new LocalReportServer();
        // The report goes through a DataReporter whose service is the local server, so the request
        // can be inspected afterwards.
        DeviceIdHelper.dataReporter = new DataReporter();
        DeviceIdHelper.dataReporter.service = server;
        ApdidRequest request = new ApdidRequest();
        request.os = "android";
        request.rpcVersion = "8";
        request.apdid = "a1";
        request.umidToken = "u";
        request.dynamicKey = "k";
        request.deviceData = Map.of("model", "x");
        DeviceIdHelper helper = new DeviceIdHelper(0);
        long start = System.nanoTime();
        ApdidResult result = helper.fetchRiskInfo(request);
        // The call must return within five seconds.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        assertEquals("android 8 1", server.lastRequest.os + " " + server.lastRequest.rpcVersion + " " + server.lastRequest.bizType);
        // A TreeMap sorts the four business keys so the string is stable; apdidToken is sent as
        // null.
        assertEquals("{apdid=a1, apdidToken=null, dynamicKey=k, umidToken=u}",
                new TreeMap<>(server.lastRequest.bizData).toString());
        // The device data map is forwarded as the same instance.
        assertSame(request.deviceData, server.lastRequest.deviceData);
        assertFalse(result.apdid.isEmpty() || result.apdidToken.isEmpty());
        assertEquals("true k 1 0 0 ", result.success + " " + result.dynamicKey + " " + result.drmSwitchPrimary + " "
                + result.drmSwitchSecondary + " " + result.apseDegrade + " " + result.extraInfo);

        server.lastRequest = null;
        // A null request returns null without reaching the server.
        assertNull(helper.fetchRiskInfo(null));
        assertNull(server.lastRequest);

        // Null device data fails with a message naming it; an empty map gives EMPTY_DEVICE_DATA, a
        // null extraInfo and an empty apseDegrade.
        request.deviceData = null;
        result = helper.fetchRiskInfo(request);
        assertFalse(result.success);
        assertTrue(result.resultCode, result.resultCode.contains("deviceData missing"));

        request.deviceData = Map.of();
        result = helper.fetchRiskInfo(request);
        assertEquals("EMPTY_DEVICE_DATA", result.resultCode);
        assertNull(result.extraInfo);
        assertEquals("", result.apseDegrade);
    }

    @Test
    public void credentialErrorTypes() {
        // Each type maps to its own exception, while both null and an unknown type give
        // SelectorException; the message is kept as passed.
        String[] types = {"GET_NO_CREDENTIALS", "GET_INTERRUPTED", "GET_CANCELED_TAG", null, "GET_OTHER"};
        Class<?>[] expected = {NoCredentialsException.class, CredentialInterruptedException.class,
                CredentialCanceledException.class, SelectorException.class, SelectorException.class};
        for (int i = 0; i < types.length; i++) {
            Exception e = DeviceIdHelper.createException(types[i], "m" + i);
            assertEquals(expected[i], e.getClass());
            assertEquals("m" + i, e.getMessage());
        }
    }

    /**
     * The span draws nothing; only its position in the text matters.
     */
    static class Emoji extends EmojiReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        }
    }

    private static SpannableStringBuilder text(String s, int spanStart, int spanEnd, int cursor) {
        SpannableStringBuilder e = new SpannableStringBuilder(s);
        e.setSpan(new Emoji(), spanStart, spanEnd, 0);
        Selection.setSelection(e, cursor);
        return e;
    }

    @Test
    public void emojiSpansDeletedWhole() {
        List<String> calls = new ArrayList<>();
        InputConnection conn = (InputConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InputConnection.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return true;
                });
        // In "a😀b" the span covers the surrogate pair at 1..3 with the cursor at 3. Deleting one
        // code point removes the whole span and leaves "ab", wrapped in a batch edit on the
        // connection.
        SpannableStringBuilder e = text("a\uD83D\uDE00b", 1, 3, 3);
        assertTrue(DeviceIdHelper.deleteSpansAtCursor(conn, e, 1, 0, true));
        assertEquals("ab", e.toString());
        assertEquals(List.of("beginBatchEdit", "endBatchEdit"), calls);
        // The cursor at 5 deleting 2 before and 3 after covers 3..6 once clamped to the length;
        // the span at 2..4 pulls the start to 2, so "cdef" goes and "ab" remains.
        e = text("abcdef", 2, 4, 5);
        assertTrue(DeviceIdHelper.deleteSpansAtCursor(conn, e, 2, 3, false));
        assertEquals("ab", e.toString());

        calls.clear();
        e = text("abcdef", 2, 4, 5);
        // A ranged selection, no selection, a negative count and this other request each return
        // false, leave the text unchanged and never touch the connection.
        Selection.setSelection(e, 1, 2);
        assertFalse(DeviceIdHelper.deleteSpansAtCursor(conn, e, 1, 1, false));
        Selection.removeSelection(e);
        assertFalse(DeviceIdHelper.deleteSpansAtCursor(conn, e, 1, 1, false));
        Selection.setSelection(e, 5);
        assertFalse(DeviceIdHelper.deleteSpansAtCursor(conn, e, -1, 1, false));
        assertFalse(DeviceIdHelper.deleteSpansAtCursor(conn, e, 0, 1, false));
        assertEquals("abcdef", e.toString());
        // A lone low surrogate in code-point mode is refused and left as is.
        e = text("a\uDE00b", 1, 2, 2);
        assertFalse(DeviceIdHelper.deleteSpansAtCursor(conn, e, 1, 0, true));
        assertEquals("a\uDE00b", e.toString());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void selectorOutcomesRelayed() {
        int[] code = new int[1];
        Bundle[] got = new Bundle[1];
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                got[0] = resultData;
            }
        };
        // A failure is sent with Integer.MAX_VALUE as the result code and FAILURE_RESPONSE set,
        // carrying the type and message.
        DeviceIdHelper.sendFailure(receiver, "GET_INTERRUPTED", "stopped");
        assertEquals(Integer.MAX_VALUE, code[0]);
        assertTrue(got[0].getBoolean("FAILURE_RESPONSE"));
        assertEquals("GET_INTERRUPTED stopped", got[0].getString("EXCEPTION_TYPE") + " " + got[0].getString("EXCEPTION_MESSAGE"));
        Intent data = new Intent("done");
        // An activity result passes the result code through (-1, Activity.RESULT_OK), marks no
        // failure, and carries the request code and the same intent.
        DeviceIdHelper.sendActivityResult(receiver, 7, -1, data);
        assertEquals(-1, code[0]);
        assertFalse(got[0].getBoolean("FAILURE_RESPONSE", true));
        assertEquals(7, got[0].getInt("ACTIVITY_REQUEST_CODE"));
        assertSame(data, got[0].getParcelable("RESULT_DATA"));
    }

    @Test
    public void executorAndSchedulerConfig() throws Exception {
        // Helper 5 yields an executor that ran both tasks on one thread other than the caller's.
        Executor executor = (Executor) new DeviceIdHelper(5).get();
        List<Thread> threads = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            executor.execute(() -> {
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(threads.get(0), threads.get(1));
        assertFalse(threads.contains(Thread.currentThread()));

        // Helper 3 yields a scheduler config with three priorities. Their deltas are 30000 ms,
        // 1000 ms and 86400000 ms (one day), all allow at most a day's delay, and only VERY_LOW
        // requires DEVICE_IDLE.
        SchedulerConfig config = (SchedulerConfig) new DeviceIdHelper(3).get();
        assertEquals(14, config.clock.platformId);
        assertEquals(3, config.values.size());
        long[] deltas = {30000L, 1000L, 86400000L};
        TaskPriority[] priorities = {TaskPriority.DEFAULT, TaskPriority.HIGHEST, TaskPriority.VERY_LOW};
        for (int i = 0; i < 3; i++) {
            PriorityConfig c = config.values.get(priorities[i]);
            assertEquals(deltas[i] + " 86400000 " + (i == 2 ? "[DEVICE_IDLE]" : "[]"),
                    c.delta + " " + c.maxAllowedDelay + " " + c.flags);
        }
    }

    @Test
    public void signaturesClocksAndFilter() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.signed";
        info.signatures = new Signature[]{new Signature("0102")};
        shadowOf(pm).installPackage(info);
        DeviceIdHelper helper = new DeviceIdHelper(0);
        // The helper returns the installed package's signatures and throws NameNotFoundException
        // for an unknown package.
        assertArrayEquals(info.signatures, helper.getSignatures(pm, "org.example.signed"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getSignatures(pm, "org.example.none"));

        // Advancing the clock makes elapsedRealtime differ clearly from wall time, so helper 13 is
        // seen to return the former.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        assertEquals(SystemClock.elapsedRealtime(), new DeviceIdHelper(13).getTimestamp());
        long before = System.currentTimeMillis();
        long now = new DeviceIdHelper(14).getTimestamp();
        // Helper 14 returns wall-clock time, bracketed by two readings.
        assertTrue(before <= now && now <= System.currentTimeMillis());
        // Neither text nor null is filtered.
        assertFalse(helper.isFiltered("text"));
        assertFalse(helper.isFiltered(null));
    }
}
