/*
 * Drives the analytics client end to end against a local stub server under Robolectric. Each test
 * sets up the shared core through a DeviceIdHelper, makes calls, then polls the server's recorded
 * requests and the in-memory preferences. Because AnalyticsCore.shared lives for the whole JVM,
 * stop() closes it and drains every executor before the server goes away. Every setup takes a
 * config from newConfig with flushAt 1, so each captured event leaves as its own batch. Log lines
 * are gathered in a thread-safe list and printed in every timeout message.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.compat.CompatUtils;
import app.deviceid.DeviceIdHelper;
import config.AppConfig;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import push.BatchQueue;
import push.GlobalHooks;
import push.LogsQueue;
import push.Preferences;
import repository.EmojiMetadataRepo;
import server.AnalyticsStubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest {
    /**
     * Every test drives the shared core only through this instance's calls.
     */
    private final DeviceIdHelper client = new DeviceIdHelper(0);
    /**
     * One object for the whole JVM, so state left by one test reaches the next unless stop()
     * closes it.
     */
    private final AnalyticsCore core = AnalyticsCore.shared;
    /**
     * Copy-on-write because the logger runs on the core's executor threads while the test thread
     * reads and streams the list.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new test instance per test, so each test starts with empty preferences.
     * Within one test the same store is handed to every setup, which is how opt-out and persisted
     * ids survive close2 and a second setup.
     */
    private final Preferences prefs = new AnalyticsCore.MemoryPreferences();
    private AnalyticsStubServer server;
    private AppConfig config;

    @Before
    public void start() throws Exception {
        // A fresh stub per test keeps its recorded requests, forced statuses and delay from
        // carrying over.
        server = new AnalyticsStubServer();
        config = newConfig();
    }

    @After
    public void stop() throws Exception {
        // close2 runs first so the flush it queues is drained by awaitIdle while the stub can
        // still answer it.
        client.close2();
        awaitIdle(core);
        server.stop();
    }

    /**
     * Waits until the core's executors have run what is queued, twice, as a task may queue a
     * follow-up. A request still in flight when the stand-in stops can be left unanswered; it then
     * holds its shared executor for the whole timeout and delays the next test's sends.
     */
    public static void awaitIdle(AnalyticsCore core) throws Exception {
        for (int round = 0; round < 2; round++) {
            // get() blocks until the empty task has run, which for an executor that runs in order
            // means everything queued before it has run too.
            for (ExecutorService executor : new ExecutorService[]{core.flagsExecutor, core.flushExecutor, core.pushExecutor,
                    core.batchExecutor, core.replayExecutor, core.logsExecutor}) {
                executor.submit(() -> { }).get();
            }
        }
    }

    private AppConfig newConfig() {
        // The token carries surrounding spaces, and the tests expect "tok" both in projectTokens
        // and as the batch api_key, so setup trims it.
        AppConfig c = new AppConfig(" tok ", server.url());
        c.logger = logs::add;
        // With flushAt 1 each capture is sent at once; closeFlushesStopsAndFreesTheToken raises it
        // to 100 so that only close2 sends.
        c.flushAt = 1;
        // Off by default so no /flags request appears unless a test asks for one, which keeps
        // request counts exact.
        c.preloadFeatureFlags = false;
        c.preferences = prefs;
        return c;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 250 rounds, about five seconds, and stops early once the
        // condition holds. The assertion asks the supplier once more, so a condition that turns
        // true after the last sleep still passes.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out; log: " + logs, done.getAsBoolean());
    }

    private Map<String, Object> event(int i) throws InterruptedException {
        // Index i needs i + 1 events, so event(0) waits for the first one.
        await(() -> server.events().size() > i);
        return server.events().get(i);
    }

    private Map<String, Object> lastFlagsRequest() {
        List<AnalyticsStubServer.Received> requests = server.requests("/flags");
        // Takes the newest /flags body and throws if none has arrived, so callers await a /flags
        // request first.
        return requests.get(requests.size() - 1).body;
    }

    @Test
    public void setupNeedsATokenAndRunsOnce() throws Exception {
        // A token of spaces counts as missing once trimmed, so setup leaves the core unset and
        // logs the disabled message as its first line.
        AppConfig empty = new AppConfig("  ", server.url());
        empty.logger = logs::add;
        client.setup(empty);
        assertFalse(core.isSetup);
        assertTrue(logs.get(0).startsWith("PostHog SDK is disabled because the project token is required"));

        // With preload on, setup sends exactly one /flags request. The wait below makes sure it
        // was sent before the second setup, which must only log.
        config.preloadFeatureFlags = true;
        client.setup(config);
        assertTrue(core.isSetup);
        assertTrue(AnalyticsCore.projectTokens.contains("tok"));
        assertNotNull(core.sessionId);
        assertNotNull(core.pushManager);
        assertNotNull(GlobalHooks.current);
        await(() -> server.requests("/flags").size() == 1);
        client.setup(config);
        assertTrue(logs.contains("Setup called despite already being setup!"));
    }

    @Test
    public void captureSendsABatchOnlyWhenSetUp() throws Exception {
        // Captured before setup; the final count of one event shows it was dropped rather than
        // queued.
        client.capture("early", null, null, null, null, null, null);
        client.setup(config);
        // new Date(1000) is one second after the epoch, so the event's timestamp is
        // 1970-01-01T00:00:01Z.
        client.capture("opened", null, Map.of("screen", "home"), null, null, null, new Date(1000));
        Map<String, Object> e = event(0);
        assertEquals("opened", e.get("event"));
        assertEquals(core.getDistinctId(), e.get("distinct_id"));
        assertEquals("home", ((Map) e.get("properties")).get("screen"));
        assertEquals(core.sessionId, ((Map) e.get("properties")).get("$session_id"));
        assertEquals("1970-01-01T00:00:01Z", e.get("timestamp"));
        assertNotNull(e.get("uuid"));
        assertEquals("tok", server.requests("/batch").get(0).body.get("api_key"));
        assertEquals(1, server.events().size());
    }

    @Test
    public void identifyAndAlias() throws Exception {
        client.setup(config);
        String anonymous = core.getDistinctId();
        // The first identify from the anonymous id sends $identify with the old id as
        // $anon_distinct_id and persists both ids.
        client.identify("user-1", Map.of("name", "Ann"), null);
        Map<String, Object> identify = event(0);
        assertEquals("$identify", identify.get("event"));
        assertEquals("user-1", identify.get("distinct_id"));
        assertEquals(anonymous, ((Map) identify.get("properties")).get("$anon_distinct_id"));
        assertEquals("user-1", prefs.getValue("distinctId", null));
        assertEquals(anonymous, prefs.getValue("anonymousId", null));

        // Expected outcome: the same id with new properties sends one $set (event 1) and its
        // identical repeat only logs. A blank id and a different id while identified are refused
        // with logs, and alias sends $create_alias (event 2) from the current id. That makes three
        // events in all.
        client.identify("user-1", Map.of("plan", "pro"), null);
        client.identify("user-1", Map.of("plan", "pro"), null);
        client.identify(" ", null, null);
        client.identify("other", null, null);
        client.alias("alias-1");
        assertEquals("$set", event(1).get("event"));
        assertEquals(Map.of("plan", "pro"), ((Map) event(1).get("properties")).get("$set"));
        Map<String, Object> alias = event(2);
        assertEquals("$create_alias", alias.get("event"));
        assertEquals("alias-1", ((Map) alias.get("properties")).get("alias"));
        assertEquals("user-1", ((Map) alias.get("properties")).get("distinct_id"));
        assertTrue(logs.contains("A duplicate identify call was made with the same properties. The $set event has been ignored."));
        assertTrue(logs.contains("identify call not allowed, distinctId is invalid:  ."));
        assertTrue(logs.contains("already identified with id: other."));
        assertEquals(3, server.events().size());
    }

    @Test
    public void groupIsSentStoredAndReachesTheFlags() throws Exception {
        client.setup(config);
        // The first group call sends $groupidentify without reloading flags; the second, with a
        // new key, triggers a /flags request.
        client.group("company", "c1", Map.of("name", "Acme"));
        Map<String, Object> props = (Map) event(0).get("properties");
        assertEquals("$groupidentify", event(0).get("event"));
        assertEquals("company", props.get("$group_type"));
        assertEquals("c1", props.get("$group_key"));
        assertEquals(Map.of("name", "Acme"), props.get("$group_set"));
        assertTrue(server.requests("/flags").isEmpty());

        client.group("company", "c2", Map.of("plan", "pro"));
        // Groups are stored per type, so key c2 replaces c1. The flags request merges both calls'
        // properties under the one type.
        assertEquals(Map.of("company", "c2"), prefs.getValue("groups", null));
        await(() -> !server.requests("/flags").isEmpty());
        assertEquals(Map.of("company", "c2"), lastFlagsRequest().get("groups"));
        assertEquals(Map.of("company", Map.of("name", "Acme", "plan", "pro")), lastFlagsRequest().get("group_properties"));
    }

    @Test
    public void registerStoresASuperPropertyAndRefusesReservedKeys() throws Exception {
        client.setup(config);
        client.register("plan", "pro");
        // Reserved keys are neither stored nor used as the event's distinct_id.
        client.register("distinctId", "x");
        assertEquals("pro", prefs.getValue("plan", null));
        assertTrue(logs.contains("Key: distinctId is reserved for internal use."));
        client.capture("opened", null, null, null, null, null, null);
        assertEquals("pro", ((Map) event(0).get("properties")).get("plan"));
        assertNotEquals("x", event(0).get("distinct_id"));
    }

    @Test
    public void optOutIsPersistedAndOptInResumes() throws Exception {
        client.setup(config);
        // Opting out persists TRUE under "opt-out" and clears the session id.
        client.optOut();
        assertEquals(Boolean.TRUE, prefs.getValue("opt-out", null));
        assertNull(core.sessionId);
        client.close2();
        // A fresh config shares the same preferences, so the new setup reads the opt-out back from
        // storage.
        client.setup(newConfig());
        assertTrue(core.isOptedOut());
        // Sent while opted out and never delivered; the final count of one event proves it.
        client.capture("hidden", null, null, null, null, null, null);
        client.optIn();
        assertEquals(Boolean.FALSE, prefs.getValue("opt-out", null));
        // The opt-in hook of push.EventFlushTask logs a failure, yet the stored flag is still
        // cleared and later captures are sent.
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("Integration push.EventFlushTask failed to handle opt-in")));
        client.capture("shown", null, null, null, null, null, null);
        assertEquals("shown", event(0).get("event"));
        assertEquals(1, server.events().size());
    }

    @Test
    public void resetKeepsOnlyTheKeptKeysAndStartsANewSession() throws Exception {
        client.setup(config);
        client.identify("user-1", null, null);
        client.register("plan", "pro");
        // "version" is a key that reset keeps, while the registered super property "plan" is
        // removed.
        prefs.setValue("version", "1");
        String session = core.sessionId;
        client.reset();
        assertNull(prefs.getValue("plan", null));
        assertEquals("1", prefs.getValue("version", null));
        assertFalse(core.isIdentified());
        assertNotEquals("user-1", core.getDistinctId());
        assertNotNull(core.sessionId);
        // Reset starts a new session rather than leaving none, and replaces the identified id with
        // a new anonymous one.
        assertNotEquals(session, core.sessionId);
    }

    @Test
    public void closeFlushesStopsAndFreesTheToken() throws Exception {
        // A threshold of 100 keeps the capture queued, so only the flush inside close2 can deliver
        // it.
        config.flushAt = 100;
        client.setup(config);
        client.capture("last", null, null, null, null, null, null);
        client.close2();
        assertEquals("last", event(0).get("event"));
        assertFalse(core.isSetup);
        assertNull(core.pushManager);
        assertNull(core.sessionId);
        assertNull(GlobalHooks.current);
        client.setup(newConfig());
        assertTrue(core.isSetup);
        // close2 frees the token, so the next setup logs nothing about an existing instance.
        assertFalse(logs.stream().anyMatch(l -> l.contains("already has a PostHog instance")));
    }

    @Test
    public void flagsLoadAfterSetupAndAfterIdentify() throws Exception {
        // The stub answers flags per distinct id; the anonymous id gets none, so the first
        // callback holds no "beta".
        server.flags.put("user-1", Map.of("beta", true));
        server.remoteConfig.put("sessionRecording", Map.of("endpoint", "/s/"));
        List<Map> loaded = new CopyOnWriteArrayList<>();
        // Remote config fetches /array/tok/config once, and its sessionRecording entry turns
        // replayActive on.
        config.remoteConfig = true;
        config.onFeatureFlags = loaded::add;
        client.setup(config);
        await(() -> loaded.size() == 1);
        assertEquals(1, server.requests("/array/tok/config").size());
        assertTrue(config.featureFlags.replayActive.get());
        String anonymous = core.getDistinctId();
        client.identify("user-1", Map.of("email", "a@b.c"), null);
        await(() -> loaded.size() == 2);
        assertEquals(Map.of("beta", true), loaded.get(1));
        assertEquals("user-1", lastFlagsRequest().get("distinct_id"));
        // After identify the flags request carries the new id, the prior anonymous id and the
        // identify properties as person_properties.
        assertEquals(anonymous, lastFlagsRequest().get("$anon_distinct_id"));
        assertEquals(Map.of("email", "a@b.c"), lastFlagsRequest().get("person_properties"));
    }

    /**
     * Builds the file layout the client reads at setup: four header ints (4096, entry count, 16 as
     * the first entry's offset, the last entry's offset), then each entry as a length int followed
     * by its bytes, zero-padded to 4096 bytes. For entries of 5, 6 and 7 chars, last = 16 + (4 +
     * 5) + (4 + 6) = 35. Lengths count chars while bytes are UTF-8, so entries must be ASCII, as
     * every caller's are.
     */
    private static void writeLegacy(File file, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int last = 16;
        for (int i = 0; i < entries.length - 1; i++) {
            last += 4 + entries[i].length();
        }
        out.writeInt(4096);
        out.writeInt(entries.length);
        out.writeInt(16);
        out.writeInt(last);
        for (String entry : entries) {
            out.writeInt(entry.length());
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        // Pads the file to exactly 4096 bytes; content longer than that makes the array size
        // negative and throws.
        out.write(new byte[4096 - bytes.size()]);
        Files.write(file.toPath(), bytes.toByteArray());
    }

    private static int count(File file) {
        try {
            byte[] raw = Files.readAllBytes(file.toPath());
            // Reads the entry count from the second header int; a file shorter than eight bytes
            // gives -1.
            return raw.length < 8 ? -1 : ByteBuffer.wrap(raw).getInt(4);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String legacyEvent(int i) {
        // new UUID(0, i) gives each index its own fixed uuid.
        return "{\"event\":\"e" + i + "\",\"distinct_id\":\"d\",\"properties\":{},\"timestamp\":\"2024-01-01T00:00:00Z\",\"uuid\":\""
                + new java.util.UUID(0, i) + "\"}";
    }

    @Test
    public void legacyEventsAreSentInBatchesAndKeptOnTimeout() throws Exception {
        File file = new File(Files.createTempDirectory("legacy").toFile(), "tok.tmp");
        // Six entries, one not JSON: with batch size 2 the five valid events arrive in three
        // /batch requests, and the count reaching 0 means every entry was removed, the bad one
        // included.
        writeLegacy(file, legacyEvent(1), legacyEvent(2), "not json", legacyEvent(3), legacyEvent(4), legacyEvent(5));
        config.storagePrefix = file.getParent();
        config.batchSize = 2;
        client.setup(config);
        await(() -> count(file) == 0);
        assertEquals(3, server.requests("/batch").size());
        assertEquals(5, server.events().size());
        assertEquals("e1", server.events().get(0).get("event"));

        // A 400 drops the first batch of two; then a timeout keeps the last entry. Each setup gets a
        // fresh config, because setup adds its flush task to the config it is given.
        writeLegacy(file, legacyEvent(6), legacyEvent(7), legacyEvent(8));
        // The 1500 ms delay exceeds the 300 ms client timeout set in each round below.
        server.delayMs = 1500;
        for (int status : new int[]{400, 0}) {
            // Each round tears down the previous setup first, so only one core reads the file at a
            // time.
            client.close2();
            server.forcedStatuses.add(status);
            AppConfig next = newConfig();
            next.storagePrefix = file.getParent();
            next.batchSize = 2;
            next.timeoutMs = 300;
            client.setup(next);
            // The test waits on the logged failure rather than on the stub's records, then checks
            // that one entry is left in the file.
            await(() -> logs.stream().anyMatch(l -> l.contains(status == 400 ? "HTTP 400" : "SocketTimeoutException")));
            assertEquals(1, count(file));
        }
    }

    @Test
    public void snapshotsAndLogsChannelsDeliverToTheirEndpoints() throws Exception {
        // Both channels are built straight from the config without setup and share one executor.
        // Each queue gets one item, which should arrive as a one-element batch at its own
        // endpoint.
        EmojiMetadataRepo repo = new EmojiMetadataRepo(config);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new BatchQueue(config, CompatUtils.createSnapshotsChannel(config, repo, config.host), executor).add("frame");
        new LogsQueue(config, CompatUtils.createLogsChannel(config, repo, config.host), executor).add("line");
        await(() -> server.requests("/s/").size() == 1 && server.requests("/i/v1/logs").size() == 1);
        assertEquals(List.of("frame"), server.requests("/s/").get(0).body.get("batch"));
        assertEquals(List.of("line"), server.requests("/i/v1/logs").get(0).body.get("batch"));
        // This executor was created here, so the test shuts it down itself.
        executor.shutdown();
    }
}
