/*
 * Holds the analytics client's settings as public mutable fields with defaults, plus two members
 * guarded by the instance lock: a lazily created EventSerializer and the list of registered
 * integrations. queueFactory turns these settings into one BatchQueue per queue type. Type BATCH
 * gets the events channel, and every other type gets the snapshots channel, both built against the
 * host value read at creation time. The constructor trims the project token and also uses it as
 * the default queue name.
 */
package config;

import analytics.FeatureFlagsCallback;
import analytics.Integration;
import app.compat.CompatUtils;
import com.posthog.surveys.PostHogSurveysConfig;
import errortracking.ExceptionStepsConfig;
import integrations.NetworkMonitor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import push.BatchQueue;
import push.EventSerializer;
import push.FeatureFlags;
import push.Logger;
import push.NoOpLogger;
import push.Preferences;
import push.QueueType;
import repository.EmojiMetadataRepo;

/** The analytics client's settings (the base of AppConfig). */
public class EventQueue {
    /** Builds a queue of the given type (a push.BatchQueue) that sends through repo. */
    public interface QueueFactory {
        Object create(EventQueue config, EmojiMetadataRepo repo, QueueType type, String storagePath, ExecutorService executor);
    }

    public static final class ErrorTracking {
        public ExceptionStepsConfig exceptionSteps = new ExceptionStepsConfig();
    }

    public Logger logger = new NoOpLogger();
    public final String projectToken;
    /** The server's base URL, e.g. http://127.0.0.1:8080. */
    public String host;
    public Preferences preferences;
    /** By default events and snapshots go through CompatUtils' channels, held in memory (storagePath is not used). */
    public QueueFactory queueFactory = (config, repo, type, storagePath, executor) -> new BatchQueue(config, type == QueueType.BATCH
            ? CompatUtils.createEventsChannel(config, repo, config.host) : CompatUtils.createSnapshotsChannel(config, repo, config.host),
            executor);
    public String eventsStoragePath;
    public String replayStoragePath;
    /**
     * Starts with its own ExceptionStepsConfig, so each config can change its exception-step
     * settings independently.
     */
    public ErrorTracking errorTracking = new ErrorTracking();
    public FeatureFlags featureFlags;
    public FeatureFlagsCallback onFeatureFlags;
    public boolean preloadFeatureFlags = true;
    public boolean remoteConfig;
    public boolean loadFeatureFlagsOnStart;
    public boolean reuseAnonymousId;
    public boolean optOut;
    public boolean persistOptOut = true;
    public PostHogSurveysConfig surveysConfig;
    /** Null counts as connected. */
    public NetworkMonitor networkStatus;
    /** The legacy event file is storagePrefix/queueName.tmp. */
    public String storagePrefix;
    public String queueName;
    /** The most events in one request. */
    public int batchSize = 50;
    /** A queue flushes once it holds this many items. */
    public int flushAt = 20;
    /**
     * Private and touched only under the instance lock; callers register through addIntegration.
     */
    private final List<Integration> integrations = new ArrayList<>();
    private EventSerializer serializer;

    public EventQueue(String projectToken, String host) {
        // trim throws NullPointerException on a null token, so a token is required.
        this.projectToken = projectToken.trim();
        this.host = host;
        // queueName defaults to the trimmed token, which gives each project its own
        // storagePrefix/queueName.tmp file.
        this.queueName = this.projectToken;
    }

    /**
     * Synchronized so that concurrent first calls share one serializer instead of each creating
     * its own.
     */
    public synchronized EventSerializer getSerializer() {
        if (serializer == null) {
            serializer = new EventSerializer();
        }
        return serializer;
    }

    public synchronized void addIntegration(Integration integration) {
        integrations.add(integration);
    }

    /**
     * Returns a copy, so callers can iterate while another thread adds an integration.
     */
    public synchronized Iterable getIntegrations() {
        return new ArrayList<>(integrations);
    }
}
