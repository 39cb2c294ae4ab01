/*
 * Extends the base client settings with per-request headers, push file storage, an identity-token
 * source, a clock and a request timeout.
 */
package config;

import java.util.LinkedHashMap;
import java.util.Map;

/** The full client config: adds the request headers, push storage and identity-token source. */
public class AppConfig extends EventQueue {
    public interface Clock {
        long nowMillis();
    }

    /** The URL whose host gets the extra headers; the same server as host. */
    public String baseUrl;
    public Map headers = new LinkedHashMap();
    /** Push pending files live in storageDir/push/storageKey. */
    public String storageDir;
    public String storageKey;
    /** The push identity-token source (a Function1 given a callback), or null. */
    public Object accessToken;
    /**
     * The default clock reads System.currentTimeMillis on every call.
     */
    public Clock clock = System::currentTimeMillis;
    /** Connect, read and write timeout of each request. */
    public long timeoutMs = 10000L;

    public AppConfig(String projectToken, String host) {
        super(projectToken, host);
        // baseUrl starts as host, and storageKey starts as the project token, which the super
        // constructor has already trimmed.
        this.baseUrl = host;
        this.storageKey = this.projectToken;
    }
}
