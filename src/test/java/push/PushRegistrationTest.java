/*
 * Drives push-token registration through DeviceIdHelper's setup, identify, reset, optOut and optIn
 * against AnalyticsStubServer. Each test gets a fresh temp storage dir, in-memory preferences and
 * an identity provider that answers "id-1", "id-2" and so on as it is asked. Tests seed
 * pending-token or unregister-intent files under push/push-key/ and then check the server's
 * recorded requests and subscriptions map. Results come from background work, so the tests wait
 * either by polling with await or by blocking on a no-op task in the shared push executor with
 * drain. All tests share AnalyticsCore.shared, so the helper is closed both before and after each
 * one.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import analytics.AnalyticsClientTest;
import analytics.AnalyticsCore;
import app.deviceid.DeviceIdHelper;
import config.AppConfig;
import integrations.FirebaseMessagingChecker;
import integrations.PushTokenHolder;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.AnalyticsStubServer;
import kotlin.jvm.functions.Function1;

/** Push-token registration through DeviceIdHelper's analytics methods, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final DeviceIdHelper helper = new DeviceIdHelper(0);
    /**
     * A thread-safe list, because the configured logger adds to it while the test thread polls it
     * with contains.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /** How often the identity provider was asked; it answers "id-<n>" at once. */
    private final AtomicInteger asked = new AtomicInteger();
    private AnalyticsStubServer server;
    private File dir;
    private AppConfig config;

    @Before
    public void start() throws Exception {
        // Closing first means each test starts with the helper closed, whatever an earlier test
        // left in the shared core.
        helper.close2();
        server = new AnalyticsStubServer();
        // A new directory per test keeps pending files from one test out of the next.
        dir = Files.createTempDirectory("push").toFile();
        config = new AppConfig("push-key", server.url());
        config.logger = logs::add;
        config.storageDir = dir.getPath();
        config.preferences = new AnalyticsCore.MemoryPreferences();
        config.preloadFeatureFlags = false;
        // The provider answers at once on the calling thread, with a count that rises on every
        // call: the first ask gives "id-1", the second "id-2".
        config.accessToken = (Function1) callback -> ((Function1) callback).invoke("id-" + asked.incrementAndGet());
    }

    @After
    public void stop() throws Exception {
        helper.close2();
        // Queued work is allowed to finish before the server it talks to is stopped.
        AnalyticsClientTest.awaitIdle(AnalyticsCore.shared);
        server.stop();
    }

    private File file(String name) {
        // The folder name repeats the first argument given to AppConfig.
        return new File(dir, "push/push-key/" + name);
    }

    private void write(String name, String json) throws Exception {
        // The push folder may not exist yet when a test seeds a file before setup.
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), json.getBytes());
    }

    private String read(String name) throws Exception {
        return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath())) : "";
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 100 polls of 50 ms, about 5 s; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the push executor has run everything queued so far. */
    private static void drain() throws Exception {
        // The empty task's future completes only after the tasks queued ahead of it, as long as
        // the executor runs them in order.
        AnalyticsCore.shared.pushExecutor.submit(() -> { }).get();
    }

    private String delivered() throws Exception {
        drain();
        // Returns delivered_for_distinct_id from the pending record, the user the token was last
        // registered for.
        return new com.google.gson.Gson().fromJson(read("push_subscription.pending"), PendingRecord.class).getDeliveredForDistinctId();
    }

    private void setupWithToken(String deliveredFor) throws Exception {
        // With deliveredFor "user-1" this writes
        // {"device_token":"dev-1","app_id":"app","delivered_for_distinct_id":"user-1"}; with null
        // the field is left out, marking the token as never delivered.
        write("push_subscription.pending", "{\"device_token\":\"dev-1\",\"app_id\":\"app\""
                + (deliveredFor == null ? "" : ",\"delivered_for_distinct_id\":\"" + deliveredFor + "\"") + "}");
        helper.setup(config);
    }

    /** Job 1: setup registers the pending token for the current user with an identity token. */
    @Test
    public void setupRegistersPendingToken() throws Exception {
        // "id-1" is the provider's first answer, so the first registration carries an identity the
        // server accepts.
        server.acceptedIdentityTokens.add("id-1");
        setupWithToken(null);
        String id = AnalyticsCore.shared.getDistinctId();
        await(() -> server.subscriptions.containsKey(id + "/dev-1"));
        assertEquals(id, delivered());
        assertEquals("Bearer id-1", server.requests("/push_subscriptions/").get(0).headers.get("authorization"));
    }

    /** Job 2: identify registers the token again for the new user. */
    @Test
    public void identifyRegistersForNewUser() throws Exception {
        setupWithToken(null);
        // The first registration must land before identify, so the later "user-2" subscription
        // comes from the re-registration.
        await(() -> server.subscriptions.size() == 1);
        helper.identify("user-2", null, null);
        await(() -> server.subscriptions.containsKey("user-2/dev-1"));
        assertEquals("user-2", delivered());
    }

    /** Job 3: reset unregisters the token for the old user and registers it for the new one. */
    @Test
    public void resetMovesTokenToNewUser() throws Exception {
        // The old user is set up in three places (preferences, server and pending record), so
        // reset has a subscription to move.
        config.preferences.setValue("distinctId", "user-1");
        server.subscriptions.put("user-1/dev-1", null);
        setupWithToken("user-1");
        helper.reset();
        String id = AnalyticsCore.shared.getDistinctId();
        await(() -> server.subscriptions.containsKey(id + "/dev-1") && !server.subscriptions.containsKey("user-1/dev-1"));
        assertEquals(id, delivered());
        assertFalse(file("push_subscription.unregister.pending").exists());
        assertTrue(logs.contains("Push notification token unregistered successfully."));
    }

    /** Job 4: a 401 is retried once with a fresh identity token; 429 and 5xx keep the intent, another error drops it. */
    @Test
    public void unregisterErrors() throws Exception {
        String intent = "{\"distinct_id\":\"old\",\"device_token\":\"dev-1\",\"app_id\":\"app\"}";
        write("push_subscription.unregister.pending", intent);
        // The first answer is 401, and the test expects exactly one retry: two requests, the
        // second with the provider's second answer "Bearer id-2", and the intent file removed
        // afterwards.
        server.forcedStatuses.add(401);
        helper.setup(config);
        await(() -> server.requests("/push_subscriptions/").size() == 2);
        drain();
        assertEquals("Bearer id-2", server.requests("/push_subscriptions/").get(1).headers.get("authorization"));
        assertFalse(file("push_subscription.unregister.pending").exists());

        // Each status is paired with whether the unregister intent file should survive; only 400
        // is expected to drop it.
        int[] statuses = {429, 503, 401, 400};
        boolean[] kept = {true, true, true, false};
        PushIdentityManager manager = AnalyticsCore.shared.pushManager;
        // With no provider, a 401 here is expected to keep the intent, and the count of asks stays
        // at the two from the first part.
        config.accessToken = null;
        for (int i = 0; i < statuses.length; i++) {
            write("push_subscription.unregister.pending", intent);
            server.forcedStatuses.add(statuses[i]);
            manager.executor.execute(new PushTask(manager, 2));
            // Copied into a local because the lambda can capture only effectively final values;
            // each round adds one request to the two from before, so the 400 round (i = 3) waits
            // for 6.
            int sent = 3 + i;
            await(() -> server.requests("/push_subscriptions/").size() == sent);
            drain();
            assertEquals("status " + statuses[i], kept[i], file("push_subscription.unregister.pending").exists());
        }
        assertEquals(2, asked.get());
    }

    /** A register answered 503 backs off: the next flush sends nothing until the back-off time has passed. */
    @Test
    public void registerBackOff() throws Exception {
        // A one-element array lets the clock lambda see the time the test moves forward.
        long[] now = {1000L};
        config.clock = () -> now[0];
        server.forcedStatuses.add(503);
        setupWithToken(null);
        await(() -> server.requests("/push_subscriptions/").size() == 1);
        drain();
        PushIdentityManager manager = AnalyticsCore.shared.pushManager;
        // One 503 leaves one retry counted.
        assertEquals(1, manager.retryCount);
        manager.executor.execute(new PushTask(manager, 2));
        drain();
        // A flush before nextAttemptAt sends nothing, so the count stays at one.
        assertEquals(1, server.requests("/push_subscriptions/").size());
        // Setting the clock exactly to nextAttemptAt expects that moment to count as due.
        now[0] = manager.nextAttemptAt;
        manager.executor.execute(new PushTask(manager, 2));
        await(() -> server.subscriptions.size() == 1);
        assertEquals(AnalyticsCore.shared.getDistinctId(), delivered());
    }

    /** Job 5: without an answer in time the request goes without an identity token, once. */
    @Test
    public void identityTimeout() throws Exception {
        List<Function1> callbacks = new CopyOnWriteArrayList<>();
        // The provider stores the callbacks and never answers, so no identity token arrives in
        // time.
        config.accessToken = (Function1) callback -> callbacks.add((Function1) callback);
        helper.setup(config);
        PushIdentityManager manager = AnalyticsCore.shared.pushManager;
        // Set after setup because pushManager is read only then; the expected log text repeats
        // this 200.
        manager.timeoutMs = 200;
        // The token is written only after the limit is lowered, so the flush that finds it runs
        // with 200 ms.
        write("push_subscription.pending", "{\"device_token\":\"dev-1\",\"app_id\":\"app\"}");
        manager.executor.execute(new PushTask(manager, 2));
        await(() -> server.requests("/push_subscriptions/").size() == 1);
        // The late answer comes after the request has gone out and must not trigger a second
        // request.
        callbacks.get(0).invoke("late");
        drain();
        assertEquals(1, server.requests("/push_subscriptions/").size());
        assertNull(server.requests("/push_subscriptions/").get(0).headers.get("authorization"));
        assertTrue(logs.contains("pushIdentityProvider did not complete within 200ms; sending without identity token."));
    }

    /** Job 7: opting out drops the cached identity token. */
    @Test
    public void optOutDropsIdentityToken() throws Exception {
        setupWithToken(null);
        await(() -> server.subscriptions.size() == 1);
        drain();
        // Non-null only after a registration that used an identity token, so optOut has something
        // to drop.
        assertNotNull(AnalyticsCore.shared.pushManager.cachedIdentityToken);
        helper.optOut();
        drain();
        assertNull(AnalyticsCore.shared.pushManager.cachedIdentityToken);
    }

    /** Job 8: opt-in registers the Firebase token when Firebase Messaging is present and logs a skip when not. */
    @Test
    public void optInRegistersFirebaseToken() throws Exception {
        // The holder is added before setup so that optIn can use it.
        PushTokenHolder holder = new PushTokenHolder(config, "app");
        config.addIntegration(holder);
        helper.setup(config);
        helper.optIn();
        String id = AnalyticsCore.shared.getDistinctId();
        await(() -> server.subscriptions.containsKey(id + "/stub-fcm-device-token"));

        ((FirebaseMessagingChecker) holder.loader).className = "missing.FirebaseMessaging";
        helper.optIn();
        await(() -> logs.contains("Firebase Messaging not found on the classpath, skipping push token registration."));
    }
}
