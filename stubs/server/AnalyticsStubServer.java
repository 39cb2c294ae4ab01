// Stands in for the PostHog analytics server: an in-memory HTTP server on 127.0.0.1 that records
// what the client sends (event batches, push-token registrations and deletions) and answers flags
// from what it was given.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

public final class AnalyticsStubServer {
    /** One received request; headers are keyed in lowercase. */
    public static final class Received {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Map<String, Object> body;
    }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    public final List<Received> requests = new ArrayList<>();
    /** Flags answered per distinct id or group key. */
    public final Map<String, Map<String, Object>> flags = new LinkedHashMap<>();
    /** The remote config answered at /array/<token>/config. */
    public final Map<String, Object> remoteConfig = new LinkedHashMap<>();
    /** Push subscriptions by distinct_id + "/" + device_token. */
    public final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
    /** When not empty, a push request must carry "Bearer <one of these>" or gets 401. */
    public final Collection<String> acceptedIdentityTokens = new ArrayList<>();
    /** Statuses to answer next, in order, whatever the request; 0 means "stall for delayMs first". */
    public final ConcurrentLinkedQueue<Integer> forcedStatuses = new ConcurrentLinkedQueue<>();
    public long delayMs = 3000L;

    public AnalyticsStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Callers first wait for their requests: HttpServer.stop can leave one accepted meanwhile unanswered. */
    public void stop() {
        server.stop(0);
    }

    /** The events of every batch received so far. */
    public synchronized List<Map<String, Object>> events() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Received r : requests) {
            if (r.path.equals("/batch") && r.body != null) {
                events.addAll((List<Map<String, Object>>) r.body.get("batch"));
            }
        }
        return events;
    }

    public synchronized List<Received> requests(String path) {
        List<Received> found = new ArrayList<>();
        for (Received r : requests) {
            if (r.path.startsWith(path)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.query = exchange.getRequestURI().getQuery();
        exchange.getRequestHeaders().forEach((name, values) -> r.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
        byte[] raw = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(raw);
        if ("gzip".equals(r.headers.get("content-encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        r.body = text.isEmpty() ? null : GSON.fromJson(text, Map.class);
        int status = 200;
        Object answer = new LinkedHashMap<>();
        Integer forced = forcedStatuses.poll();
        if (forced != null && forced == 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (this) {
            if (forced != null && forced != 0) {
                status = forced;
            } else if (r.path.startsWith("/flags")) {
                answer = Map.of("featureFlags", flagsFor(r.body));
            } else if (r.path.endsWith("/config")) {
                answer = remoteConfig;
            } else if (r.path.equals("/push_subscriptions/")) {
                status = push(r);
            } else if (!r.path.equals("/batch") && !r.path.equals("/s/") && !r.path.equals("/i/v1/logs")) {
                status = 404;
            }
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        // Recorded once answered, so a caller that sees the request may stop the server.
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        } finally {
            synchronized (this) {
                requests.add(r);
            }
        }
    }

    private Map<String, Object> flagsFor(Map<String, Object> body) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> own = flags.get(String.valueOf(body.get("distinct_id")));
        if (own != null) {
            answer.putAll(own);
        }
        Object groups = body.get("groups");
        if (groups instanceof Map) {
            for (Object key : ((Map<?, ?>) groups).values()) {
                Map<String, Object> group = flags.get(String.valueOf(key));
                if (group != null) {
                    answer.putAll(group);
                }
            }
        }
        return answer;
    }

    private int push(Received r) {
        String auth = r.headers.get("authorization");
        if (!acceptedIdentityTokens.isEmpty() && (auth == null || !acceptedIdentityTokens.contains(auth.substring(7)))) {
            return 401;
        }
        String key = r.body.get("distinct_id") + "/" + r.body.get("device_token");
        if (r.method.equals("DELETE")) {
            subscriptions.remove(key);
        } else {
            subscriptions.put(key, r.body);
        }
        return 200;
    }
}
