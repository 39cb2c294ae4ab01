/*
 * Holds the current flags and the properties sent to evaluate them. load builds a request body,
 * replaces the flags from the reply and then signals onLoaded. personProperties and flags are
 * concurrent maps, while the insertion-ordered groupProperties needs groupLock. loadRemoteConfig
 * only updates replayActive.
 */
package push;

import analytics.CoreCallback;
import app.task.DispatchCallback;
import config.EventQueue;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import repository.EmojiMetadataRepo;

/** The feature flags of the current user, with the person and group properties they are evaluated on. */
public final class FeatureFlags {
    public final Object groupLock = new Object();
    /** Group type to property map; guarded by groupLock. */
    public final LinkedHashMap groupProperties = new LinkedHashMap();
    public final Map personProperties = new ConcurrentHashMap();
    public final EventQueue config;
    public final EmojiMetadataRepo repo;
    public final ExecutorService executor;
    /** Whether the remote config enables session replay. */
    public final AtomicBoolean replayActive = new AtomicBoolean();
    public final Map flags = new ConcurrentHashMap();
    public final DispatchCallback onLoaded;

    public FeatureFlags(EventQueue config, EmojiMetadataRepo repo, ExecutorService executor, CoreCallback remoteConfigCallback,
            CoreCallback flagsCallback, DispatchCallback onLoaded) {
        this.config = config;
        this.repo = repo;
        this.executor = executor;
        this.onLoaded = onLoaded;
    }

    public void clear() {
        // The three maps are cleared one after another, not as one atomic step.
        flags.clear();
        personProperties.clear();
        synchronized (groupLock) {
            groupProperties.clear();
        }
    }

    public void loadRemoteConfig() throws IOException {
        // True only when sessionRecording is itself a map; false, absent or any other value turns
        // replay off. Repository IOExceptions propagate.
        replayActive.set(repo.remoteConfig().get("sessionRecording") instanceof Map);
    }

    /** Asks the server for the flags (a null anonymousId or groups is left out) and keeps them. */
    public Map load(String distinctId, String anonymousId, Map groups) throws IOException {
        Map body = new LinkedHashMap();
        body.put("api_key", config.projectToken);
        body.put("distinct_id", distinctId);
        if (anonymousId != null) {
            body.put("$anon_distinct_id", anonymousId);
        }
        if (groups != null) {
            body.put("groups", groups);
        }
        // The copies, the group copy taken under groupLock, give the request a snapshot unaffected
        // by later writes.
        body.put("person_properties", new LinkedHashMap(personProperties));
        synchronized (groupLock) {
            body.put("group_properties", new LinkedHashMap(groupProperties));
        }
        Object loaded = repo.flags(body).get("featureFlags");
        // flags is emptied before the reply's entries go in; a reply without a featureFlags map
        // leaves no flags, and a concurrent reader may briefly see none.
        flags.clear();
        if (loaded instanceof Map) {
            flags.putAll((Map) loaded);
        }
        // onLoaded runs on the loading thread before the copy is returned; a throw there means no
        // result is returned.
        onLoaded.run();
        return new LinkedHashMap(flags);
    }
}
