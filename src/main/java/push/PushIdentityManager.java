/*
 * Persists a device token with its app id and registers it at the push-subscription endpoint for
 * the current distinct id, and after a reset sends an unregister for the earlier id. registerToken
 * stores a new record and resets back-off, then requestIdentity checks the guards and fetches an
 * identity token through withIdentityToken, whose callback runs register. register marks the
 * stored record as delivered only if the file still holds the same record, and on network, 429 or
 * 5xx failures pushes nextAttemptAt out exponentially. inFlight, retryCount and nextAttemptAt are
 * shared by these steps, and read and write address the two files by kind: 0 is the record and 1
 * the unregister intent.
 */
package push;

import analytics.CoreTask;
import com.google.gson.Gson;
import config.AppConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.internal.Intrinsics;
import repository.EmojiMetadataRepo;
import util.EventFileUtils;
import kotlin.jvm.functions.Function1;

/**
 * Keeps the device token registered for the current user. The pending token and the pending
 * unregister intent live in files under storageDir/push/storageKey; each request carries an
 * identity token (cached, or asked from config.accessToken with a timeout). Every step runs on
 * executor.
 */
public final class PushIdentityManager {
    private static final Gson GSON = new Gson();

    public final AppConfig config;
    public final EmojiMetadataRepo repo;
    public final ExecutorService executor;
    /** Kind 0: its core gives the current distinct id. */
    public final CoreTask identities;
    /** Kind 1: its core tells whether the user is opted out; no token is registered then. */
    public final CoreTask optOutState;
    /**
     * How long withIdentityToken waits for the provider before IdentityTimeoutTask is scheduled to
     * run; 10000 ms unless changed.
     */
    public long timeoutMs = 10000L;
    /** Set while an unregister intent is being replaced; a callback that sees it leaves it alone. */
    public volatile boolean unregistering;
    /**
     * Reused only when both distinct id and app id match; register clears it on a 401 so the next
     * attempt asks the provider again.
     */
    public volatile CachedIdentityToken cachedIdentityToken;
    /**
     * Failures in a row that count toward back-off; reset to 0 on success or when a changed token
     * or app id is stored.
     */
    public volatile int retryCount;
    /**
     * Clock time in ms before which an unforced requestIdentity does nothing; 0 means no wait.
     */
    public volatile long nextAttemptAt;
    public volatile boolean identityRequested;
    /**
     * Raised once requestIdentity commits to a request and lowered in register's finally block, so
     * a second trigger in between returns early instead of sending twice.
     */
    public volatile boolean inFlight;
    /**
     * When true, requestIdentity returns before doing anything.
     */
    public volatile boolean closed;
    /** The device token last handed in by the messaging service. */
    public volatile String pendingToken;

    public PushIdentityManager(AppConfig config, EmojiMetadataRepo repo, ExecutorService executor, CoreTask identities, CoreTask optOutState) {
        this.config = config;
        this.repo = repo;
        this.executor = executor;
        this.identities = identities;
        this.optOutState = optOutState;
    }

    /**
     * The kind-0 file as a PendingRecord, or null when there is no file or it cannot be read or
     * parsed.
     */
    public PendingRecord pendingRecord() {
        return (PendingRecord) read(0, new PendingRecordTypeToken().getType());
    }

    /**
     * The kind-1 file as a PendingUnregister, with the same null cases as pendingRecord.
     */
    public PendingUnregister pendingUnregister() {
        return (PendingUnregister) read(1, new PendingUnregisterTypeToken().getType());
    }

    /**
     * The file comes from PendingFileSupplier; a null file, a missing file or any read or parse
     * failure all give null, and only the last is logged.
     */
    private Object read(int kind, Type type) {
        File file = (File) new PendingFileSupplier(this, kind).invoke();
        if (file == null || !file.exists()) {
            return null;
        }
        // UTF-8 is named explicitly on both sides so write and read agree regardless of the
        // platform charset.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (Throwable e) {
            config.logger.log("Reading " + file.getName() + " failed: " + e + '.');
            return null;
        }
    }

    /** Writes the value as JSON, or deletes the file when the value is null. */
    private void write(int kind, Object value) {
        File file = (File) new PendingFileSupplier(this, kind).invoke();
        if (file == null) {
            return;
        }
        try {
            if (value == null) {
                Files.deleteIfExists(file.toPath());
            } else {
                // Parent directories are created before the first write; any failure here is only
                // logged and the value is not stored.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            config.logger.log("Writing " + file.getName() + " failed: " + e + '.');
        }
    }

    /** Deletes the stored intent only if it is still this one. */
    public void finishUnregister(PendingUnregister pendingUnregister) {
        // Compared by equals, so an intent written by a later unregisterFor in the meantime is
        // kept.
        if (Intrinsics.areEqual(pendingUnregister(), pendingUnregister)) {
            write(1, null);
        }
    }

    /** Stores a device token from the messaging service and registers it for the current user. */
    public void registerToken(String deviceToken, String appId) {
        // Runs on executor; if the executor rejects the task, the token is neither stored nor
        // registered.
        EventFileUtils.executeSafely(() -> {
            pendingToken = deviceToken;
            PendingRecord record = pendingRecord();
            // Only a changed token or app id rewrites the record, which drops its delivered-for id
            // and resets back-off; the same token again keeps its delivery mark, so the unforced
            // request below can stop early.
            if (record == null || !deviceToken.equals(record.getDeviceToken()) || !appId.equals(record.getAppId())) {
                write(0, new PendingRecord(deviceToken, appId, null));
                retryCount = 0;
                nextAttemptAt = 0L;
            }
            requestIdentity(false);
        }, executor);
    }

    /**
     * Registers the pending token for the current user unless that is already done, a request is
     * under way or, without force, the back-off time has not passed.
     */
    public void requestIdentity(boolean force) {
        PendingRecord record = pendingRecord();
        String distinctId = identities.identity.distinctId();
        // No registration without a stored record, a non-blank distinct id and an opted-in user,
        // and never while another request is running or after close.
        if (closed || inFlight || record == null || text.Validators.isBlank(distinctId) || optOutState.identity.isOptedOut()) {
            return;
        }
        // Example: two failures set nextAttemptAt to now plus 4000 ms; an unforced call 1 s later
        // returns here, a forced one goes on.
        if (!force && (distinctId.equals(record.getDeliveredForDistinctId()) || config.clock.nowMillis() < nextAttemptAt)) {
            return;
        }
        // Set before the identity-token lookup, which may finish on another thread, so concurrent
        // triggers stop at the check above.
        inFlight = true;
        identityRequested = true;
        withIdentityToken(distinctId, record.getDeviceToken(), record.getAppId(), identityToken -> {
            register(record, distinctId, (String) identityToken);
            return kotlin.Unit.INSTANCE;
        });
    }

    private void register(PendingRecord record, String distinctId, String identityToken) {
        try {
            // POST on the push-subscription path is the registering request; the identity token
            // may be null and then no Authorization header is sent.
            repo.deleteToken("POST", distinctId, record.getDeviceToken(), record.getAppId(), identityToken);
            // Marks delivery only if the stored record still equals the one sent; if registerToken
            // stored a new token meanwhile, that one stays undelivered and gets its own request.
            if (record.equals(pendingRecord())) {
                write(0, PendingRecord.withDelivered(record, distinctId));
            }
            retryCount = 0;
            nextAttemptAt = 0L;
            config.logger.log("Push notification token registered successfully.");
        } catch (Throwable e) {
            // Only EventFileException carries a status; any other throwable counts as 0, the same
            // as a network error.
            int status = e instanceof EventFileException ? ((EventFileException) e).statusCode : 0;
            if (status == 401) {
                // A rejected identity token is dropped so the next attempt fetches a fresh one
                // from the provider.
                cachedIdentityToken = null;
            }
            // Network errors, 429 and 5xx back off; other statuses wait for the next trigger.
            if (status == 0 || status == 429 || status >= 500) {
                retryCount++;
                // The delay is 1000 << min(retryCount, 12) ms, capped at one hour: retryCount 1
                // gives 2000 ms, 3 gives 8000 ms, and 12 gives 4,096,000 ms, which the cap cuts to
                // 3,600,000; the inner min also keeps the shift from overflowing.
                nextAttemptAt = config.clock.nowMillis() + Math.min(1000L << Math.min(retryCount, 12), 3600000L);
            }
            config.logger.log("Push token registration failed: " + e + '.');
        } finally {
            // Cleared on every outcome so a failed request never blocks later triggers.
            inFlight = false;
        }
    }

    /** Sends the stored unregister intent with an identity token; see PendingUnregisterCallback. */
    public void retryUnregister(PendingUnregister pendingUnregister, boolean alreadyRetried) {
        withIdentityToken(pendingUnregister.getDistinctId(), pendingUnregister.getDeviceToken(), pendingUnregister.getAppId(),
                new PendingUnregisterCallback(this, pendingUnregister, alreadyRetried));
    }

    /** After a reset: unregisters the token for the old user and registers it for the new one. */
    public void unregisterFor(String oldDistinctId) {
        // The device token and app id come from the stored record; without one there is nothing to
        // unregister.
        PendingRecord record = pendingRecord();
        if (record == null) {
            return;
        }
        PendingUnregister pendingUnregister = new PendingUnregister(oldDistinctId, record.getDeviceToken(), record.getAppId());
        // Raised only for the duration of the file write and lowered in finally even if the write
        // throws.
        unregistering = true;
        try {
            write(1, pendingUnregister);
        } finally {
            unregistering = false;
        }
        // The unregister for the old id and PushTask kind 0 are started one after the other;
        // nothing here makes one wait for the other to finish.
        retryUnregister(pendingUnregister, false);
        new PushTask(this, 0).run();
    }

    /**
     * Calls back with the cached identity token when it fits the user and app, otherwise with the
     * provider's answer, or with null when there is no provider or it misses timeoutMs.
     */
    private void withIdentityToken(String distinctId, String deviceToken, String appId, Function1 callback) {
        // Read once into a local because register may clear the volatile field at any moment.
        CachedIdentityToken cached = cachedIdentityToken;
        if (cached != null && cached.distinctId.equals(distinctId) && cached.appId.equals(appId)) {
            callback.invoke(cached.token);
            return;
        }
        Function1 provider = (Function1) config.accessToken;
        if (provider == null) {
            // With no provider the callback gets null and the request goes ahead without an
            // identity token.
            callback.invoke(null);
            return;
        }
        // done and timer go to both IdentityTokenCallback and IdentityTimeoutTask, the two paths
        // that can end the wait.
        AtomicBoolean done = new AtomicBoolean();
        // A daemon timer thread, so a pending timeout does not keep the process alive.
        Timer timer = new Timer("PostHogPushIdentityTimer", true);
        IdentityTokenCallback answer = new IdentityTokenCallback(done, timer, this, deviceToken, appId, callback);
        timer.schedule(new IdentityTimeoutTask(done, this, timer, callback), timeoutMs);
        try {
            provider.invoke(answer);
        } catch (Throwable e) {
            config.logger.log("pushIdentityProvider failed: " + e + '.');
            // A provider that throws is answered with null through the same callback object it
            // would have used.
            answer.invoke(null);
        }
    }
}
