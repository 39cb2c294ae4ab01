/*
 * Holds the process-wide analytics client. The shared instance keeps the config, queues,
 * executors, session and identity state, and every operation reads the config and preferences at
 * the time of the call. capture builds an event's properties in a fixed order and hands the event
 * to the events queue, and flush drains the event, replay and logs queues. Flags are loaded from
 * preferences at start, refreshed on the flags component's executor, and written back to
 * preferences by flagsCallback. Separate lock objects guard the session, survey and person fields,
 * while the volatile fields are read without a lock.
 */
package analytics;

import app.threading.NamedThreadFactory;
import com.posthog.PostHogEvent;
import config.AppConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import push.BatchQueue;
import push.EventSerializer;
import push.FeatureFlags;
import push.FlagsLoadTask;
import push.LogsQueue;
import push.Preferences;
import push.PushIdentityManager;
import push.ReservedKeys;
import steps.ExceptionStepsBuffer;
import surveyapi.SurveyPresenter;
import surveys.DelayedTask;
import util.EventFileUtils;

/** The one analytics client of the process; DeviceIdHelper's analytics methods act on it. */
public final class AnalyticsCore extends AnalyticsBase implements AnalyticsInterface {
    /** Preferences kept in memory, used when the config brings none. */
    public static final class MemoryPreferences implements Preferences {
        /**
         * An insertion-ordered store guarded by the instance monitor. Every method is
         * synchronized, so the copy getAll returns is consistent.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public synchronized Object getValue(String key, Object defaultValue) {
            // setValue removes a key when given null, so null is never stored here. A null from
            // get therefore always means the key is absent, and the default is returned.
            Object value = values.get(key);
            return value == null ? defaultValue : value;
        }

        @Override
        public synchronized void setValue(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public synchronized void clearExcept(Set keys) {
            // Drops every key outside the given set; keys in the set that are absent are not
            // added.
            values.keySet().retainAll(keys);
        }

        @Override
        public synchronized Map<String, Object> getAll() {
            // Returns a copy, so callers can iterate over it or change it without touching the
            // store or holding its lock.
            return new LinkedHashMap<>(values);
        }
    }

    /**
     * This single instance is also where SessionFlusher reads the replay queue.
     */
    public static final AnalyticsCore shared = new AnalyticsCore();
    /** Tokens with a live instance. */
    public static final Set<String> projectTokens = ConcurrentHashMap.newKeySet();

    /**
     * sessionLock guards sessionId and sessionActive, surveysLock guards cachedSurveys, and
     * personLock guards personProcessed.
     */
    public final Object setupLock = new Object();
    public final Object sessionLock = new Object();
    public final Object groupsLock = new Object();
    public final Object identifiedLock = new Object();
    public final Object setHashLock = new Object();
    public final Object optOutLock = new Object();
    public final Object personLock = new Object();
    public final Object surveysLock = new Object();
    public volatile boolean optOutChanged;
    public volatile boolean reloadFeatureFlagsOnChange = true;
    public volatile boolean preloadFeatureFlags;
    public volatile boolean identified;
    public String lastSetHash;
    public boolean personProcessed;
    public volatile BatchQueue eventsQueue;
    public volatile BatchQueue replayQueue;
    public volatile LogsQueue logsQueue;
    public volatile PushIdentityManager pushManager;
    public volatile ExceptionStepsBuffer exceptionSteps;
    public SurveyPresenter surveyPresenter = new DelayedTask();
    public List cachedSurveys;
    public final Preferences defaultPreferences = new MemoryPreferences();
    /** Events already reported, e.g. which flag calls were captured. */
    public final Map eventCache = new ConcurrentHashMap();
    public volatile Object lastSnapshot;
    public String sessionId;
    public boolean sessionActive;
    /**
     * Each executor has a single thread, so tasks on the same executor run one at a time in
     * submission order. The named factory labels those threads.
     */
    public final ExecutorService batchExecutor = executor("PostHogQueueThread");
    public final ExecutorService replayExecutor = executor("PostHogReplayQueueThread");
    public final ExecutorService logsExecutor = executor("PostHogLogsQueueThread");
    public final ExecutorService flagsExecutor = executor("PostHogFeatureFlagsThread");
    public final ExecutorService flushExecutor = executor("PostHogSendCachedEventsThread");
    public final ExecutorService pushExecutor = executor("PostHogPushThread");
    /** Keeps the loaded flags in the preferences, for the next start. */
    public final InternalFlagsCallback flagsCallback = flags -> {
        AppConfig config = this.config;
        if (config != null && config.preferences != null) {
            config.preferences.setValue("featureFlags", new LinkedHashMap(flags));
        }
    };

    private static ExecutorService executor(String name) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    /** Queues the event with the super properties, session, person and group data added; not while disabled or opted out. */
    @Override
    public void capture(String event, String distinctId, Map properties, Map userProperties, Map userPropertiesSetOnce, Map groups, Date timestamp) {
        // The queue is read once into a local, so it cannot turn null between the check and the
        // add.
        BatchQueue queue = eventsQueue;
        // While setup is incomplete, the config is opted out or no queue exists, events are
        // dropped rather than buffered.
        if (!isEnabled() || isOptedOut() || queue == null) {
            return;
        }
        Map<String, Object> props = new LinkedHashMap<>();
        // Every stored preference not listed in ReservedKeys.RESERVED becomes a default property.
        // Later puts win, so the caller's properties override stored ones, and $session_id, $set,
        // $set_once and $groups override both. For example, stored {plan: free} with properties
        // {plan: pro} gives plan=pro.
        for (Map.Entry<String, Object> entry : getPreferences().getAll().entrySet()) {
            if (!ReservedKeys.RESERVED.contains(entry.getKey())) {
                props.put(entry.getKey(), entry.getValue());
            }
        }
        if (properties != null) {
            props.putAll(properties);
        }
        // sessionId is read under sessionLock, the same lock startSession and endSession take.
        // When there is no session, the key is left out.
        synchronized (sessionLock) {
            if (sessionId != null) {
                props.put("$session_id", sessionId);
            }
        }
        if (userProperties != null) {
            props.put("$set", userProperties);
        }
        if (userPropertiesSetOnce != null) {
            props.put("$set_once", userPropertiesSetOnce);
        }
        // Groups passed in replace the stored groups entirely; the two are not merged.
        Object allGroups = groups != null ? groups : getPreferences().getValue("groups", null);
        if (allGroups != null) {
            props.put("$groups", allGroups);
        }
        // A missing distinct id falls back to getDistinctId and a missing timestamp to the current
        // time. Every event gets a fresh random UUID.
        queue.add(new PostHogEvent(event, distinctId != null ? distinctId : getDistinctId(), props,
                timestamp != null ? timestamp : new Date(), UUID.randomUUID(), null, null, null, null));
    }

    /** Identify, alias and group are always allowed; each marks the person as processed. */
    public boolean checkApiAllowed(String apiName, boolean quiet) {
        synchronized (personLock) {
            // The flag is set under personLock; apiName and quiet do not change the result.
            personProcessed = true;
        }
        return true;
    }

    public String getDistinctId() {
        Object id = getPreferences().getValue("distinctId", null);
        // Only a stored, non-empty String is used. Anything else, including a value of another
        // type, falls back to the anonymous id.
        return id instanceof String && !((String) id).isEmpty() ? (String) id : getAnonymousId();
    }

    public String distinctId() {
        return getDistinctId();
    }

    /**
     * Synchronized, so two first calls cannot create and store different ids. The first call
     * stores a random UUID and later calls return it. A stored value that is not a String is
     * replaced.
     */
    public synchronized String getAnonymousId() {
        Object id = getPreferences().getValue("anonymousId", null);
        if (!(id instanceof String)) {
            id = UUID.randomUUID().toString();
            getPreferences().setValue("anonymousId", id);
        }
        return (String) id;
    }

    public void flush() {
        // Queues that do not exist yet are skipped, and each existing queue does its own flushing.
        for (BatchQueue queue : new BatchQueue[]{eventsQueue, replayQueue, logsQueue}) {
            if (queue != null) {
                queue.flush();
            }
        }
    }

    public void startSession() {
        synchronized (sessionLock) {
            // Every start creates a new random id and replaces any current session without ending
            // it first.
            sessionId = UUID.randomUUID().toString();
            sessionActive = true;
        }
    }

    public void endSession() {
        synchronized (sessionLock) {
            sessionId = null;
            sessionActive = false;
        }
    }

    public void clearCaches() {
        // eventCache is a concurrent map, so it is cleared without a lock, while cachedSurveys is
        // cleared under surveysLock.
        eventCache.clear();
        synchronized (surveysLock) {
            cachedSurveys = null;
        }
    }

    public boolean isOptedOut() {
        AppConfig config = this.config;
        // Without a config, the client counts as not opted out; capture is still blocked in that
        // case, because isEnabled is false.
        return config != null && config.optOut;
    }

    public FeatureFlags getFeatureFlags() {
        AppConfig config = this.config;
        return config == null ? null : config.featureFlags;
    }

    /** Asks for the flags of the current user and groups on the flags executor. */
    public void reloadFeatureFlags(FeatureFlagsCallback callback) {
        FeatureFlags flags = getFeatureFlags();
        // With no config or no flags component, nothing is requested and the callback is never
        // called.
        if (flags == null) {
            return;
        }
        Object groups = getPreferences().getValue("groups", null);
        // With reuseAnonymousId set, no anonymous id is sent. Otherwise getAnonymousId may create
        // and store one as a side effect.
        String anonymousId = config.reuseAnonymousId ? null : getAnonymousId();
        // The task receives both flagsCallback, which stores the result in preferences, and the
        // caller's callback. Stored groups are passed only when they are a Map, and null is passed
        // otherwise.
        EventFileUtils.executeSafely(new FlagsLoadTask(flags, flagsCallback, callback, getDistinctId(), anonymousId,
                groups instanceof Map ? (Map) groups : null, 1), flags.executor);
    }

    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    /** Keeps the person properties the flags are evaluated on; set-once values do not replace earlier ones. */
    public void storePersonProperties(Map userProperties, Map userPropertiesSetOnce) {
        FeatureFlags flags = getFeatureFlags();
        if (flags == null) {
            return;
        }
        if (userPropertiesSetOnce != null) {
            // Set-once values go in first with putIfAbsent, then the regular values overwrite, so
            // when both name a key the regular value wins. For example, existing {plan: free} with
            // set-once {plan: pro, tier: 1} and set {tier: 2} gives plan=free, tier=2.
            userPropertiesSetOnce.forEach(flags.personProperties::putIfAbsent);
        }
        if (userProperties != null) {
            flags.personProperties.putAll(userProperties);
        }
    }

    public String propertiesHash(String distinctId, Map userProperties, Map userPropertiesSetOnce) {
        // The same id and equal maps always give the same string. Because this is a 32-bit hash,
        // different inputs can collide: three nulls give "29791", which is 31 cubed.
        return String.valueOf(Objects.hash(distinctId, userProperties, userPropertiesSetOnce));
    }

    /** The names of the flags kept from the last load. */
    public List getCachedFlags() {
        Object flags = getPreferences().getValue("featureFlags", null);
        // Returns a new list on every call. The list is empty when nothing is stored or the stored
        // value is not a Map.
        return flags instanceof Map ? new ArrayList(((Map) flags).keySet()) : new ArrayList();
    }

    /** With preload, the flags are asked for at once. */
    public void loadFlagsState(boolean onSetup, boolean preload, List cachedFlags) {
        // Without preload, nothing is requested, and the flags stay as loadCachedState left them.
        // With preload, the result also goes to the config's onFeatureFlags.
        if (preload) {
            reloadFeatureFlags(config.onFeatureFlags);
        }
    }

    public void startReplay(AppConfig config, boolean resume) {
        BatchQueue queue = replayQueue;
        // Starts the replay queue only if it exists; without one the call does nothing.
        if (queue != null) {
            queue.start();
        }
    }

    public void logError(String message) {
        AppConfig config = this.config;
        if (config != null) {
            // Messages go to the config's logger and are dropped when there is no config.
            config.logger.log(message);
        }
    }

    public void installIntegrations(AppConfig config, EventSerializer serializer) {
        for (Object integration : config.getIntegrations()) {
            // Each integration is installed inside its own try. A failing one, or an entry that
            // fails the cast to Integration, is logged, and the remaining integrations still
            // install. Catching Throwable covers errors as well as exceptions.
            try {
                ((Integration) integration).install();
            } catch (Throwable e) {
                logError("Integration " + integration.getClass().getName() + " failed to install: " + e + '.');
            }
        }
    }

    /** Loads the identified state, the kept flags, group properties and, with persistOptOut, the opt-out state. */
    public void loadCachedState() {
        Preferences preferences = getPreferences();
        // Any stored distinct id, whatever its value, counts as identified.
        identified = preferences.getValue("distinctId", null) != null;
        FeatureFlags flags = getFeatureFlags();
        Object cached = preferences.getValue("featureFlags", null);
        Object groupProperties = preferences.getValue("groupPropertiesForFlags", null);
        // Kept flags are added to the in-memory map without clearing it first, and stored values
        // that are not a Map are ignored.
        if (flags != null && cached instanceof Map) {
            flags.flags.putAll((Map) cached);
        }
        if (flags != null && groupProperties instanceof Map) {
            // groupProperties is changed only under the flags component's groupLock.
            synchronized (flags.groupLock) {
                flags.groupProperties.putAll((Map) groupProperties);
            }
        }
        Object optOut = preferences.getValue("opt-out", null);
        // The stored opt-out replaces the config's value only when persistOptOut is on and the
        // stored value is a Boolean.
        if (config.persistOptOut && optOut instanceof Boolean) {
            config.optOut = (Boolean) optOut;
        }
    }

    /** Calls the callback at once with the flags at hand. */
    public void registerFlagsCallback(FeatureFlagsCallback callback) {
        FeatureFlags flags = getFeatureFlags();
        if (callback != null && flags != null) {
            // The callback receives a copy, so it can keep or change the map without touching the
            // live flags. Nothing is called when either the callback or the flags component is
            // missing.
            callback.loaded(new LinkedHashMap(flags.flags));
        }
    }
}
