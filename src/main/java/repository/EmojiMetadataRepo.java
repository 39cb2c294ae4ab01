/*
 * Sends analytics data over HTTP with OkHttp: event batches, snapshots, logs, flag and
 * remote-config lookups, and push-subscription changes. Every call goes through request, which
 * serializes the body with the config's JSON parser, adds a bearer header when an identity token
 * is given, and throws EventFileException for any non-2xx status. The two lookups turn the reply
 * into a map through parse.
 */
package repository;

import com.google.gson.reflect.TypeToken;
import com.posthog.PostHogEvent;
import config.AppConfig;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import push.EventFileException;
import push.HeaderInterceptor;

/** The analytics API client; every path is relative to config.host. */
public final class EmojiMetadataRepo {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public final AppConfig config;
    public final OkHttpClient client;

    public EmojiMetadataRepo(AppConfig config) {
        this.config = config;
        // One client serves every call; the same config timeout applies to connecting, reading and
        // writing, and HeaderInterceptor sees every request.
        this.client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor(config))
                .connectTimeout(config.timeoutMs, TimeUnit.MILLISECONDS).readTimeout(config.timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(config.timeoutMs, TimeUnit.MILLISECONDS).build();
    }

    /** Posts one event batch. */
    public void send(List<PostHogEvent> events) throws IOException {
        request("POST", config.host + "/batch", batch(events), null);
    }

    public void snapshot(List events) throws IOException {
        request("POST", config.host + "/s/", batch(events), null);
    }

    /**
     * Unlike the other posts, the full URL comes from the caller rather than config.host.
     */
    public void logs(String url, List items) throws IOException {
        request("POST", url, batch(items), null);
    }

    public Map flags(Map body) throws IOException {
        // The v=2 query is part of the fixed URL; a null or empty reply becomes an empty map.
        return parse(request("POST", config.host + "/flags/?v=2", body, null));
    }

    public Map remoteConfig() throws IOException {
        // A GET with no body, with the project token in the path.
        return parse(request("GET", config.host + "/array/" + config.projectToken + "/config", null, null));
    }

    /** A push-subscription request: POST registers, DELETE unregisters. */
    public void deleteToken(String httpMethod, String distinctId, String deviceToken, String appId, String identityToken) throws IOException {
        // LinkedHashMap keeps the JSON fields in insertion order.
        Map body = new LinkedHashMap();
        body.put("api_key", config.projectToken);
        body.put("distinct_id", distinctId);
        body.put("device_token", deviceToken);
        body.put("app_id", appId);
        request(httpMethod, config.host + "/push_subscriptions/", body, identityToken);
    }

    private Map batch(List items) {
        Map body = new LinkedHashMap();
        body.put("api_key", config.projectToken);
        body.put("batch", items);
        // The timestamp is taken when the body is built, so each retry carries its own send time.
        body.put("sent_at", new Date());
        return body;
    }

    private Map parse(String json) {
        Map map = config.getSerializer().jsonParser.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
        // Gson gives null for an empty reply; it is replaced so callers never get null.
        return map == null ? new LinkedHashMap() : map;
    }

    private String request(String method, String url, Object body, String identityToken) throws IOException {
        // A null body suits GET; OkHttp refuses a null body for POST, which is why every POST here
        // builds one.
        RequestBody content = body == null ? null : RequestBody.create(config.getSerializer().jsonParser.toJson(body), JSON);
        Request.Builder builder = new Request.Builder().url(url).method(method, content);
        if (identityToken != null) {
            builder.header("Authorization", "Bearer " + identityToken);
        }
        // try-with-resources closes the response and frees the connection whether the call
        // succeeds or throws.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                // Status code and reason go into the exception so callers such as
                // PushIdentityManager can tell 401, 429 and 5xx apart.
                throw new EventFileException(response.code(), response.message());
            }
            // The whole body is read into a string; the posting methods discard it.
            return response.body().string();
        }
    }
}
