/*
 * Checks that the extra headers in AppConfig reach the push-subscription requests sent by
 * EmojiMetadataRepo.deleteToken, and only there. The test sends one request with a mix of headers:
 * a plain one, one the client already sets, one clashing with the identity token and one with an
 * invalid name. It then reads what AnalyticsStubServer recorded through received(). A second
 * request goes out after baseUrl is pointed at another host, and it must carry none of the extra
 * headers.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import config.AppConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import repository.EmojiMetadataRepo;
import server.AnalyticsStubServer;

@RunWith(RobolectricTestRunner.class)
public class HeaderInterceptorTest {
    /** The headers of request i; the stand-in records a request only after answering it, so it may lag the call. */
    private static Map<String, String> received(AnalyticsStubServer server, int i) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s in all; if request i still has not arrived,
        // get(i) throws and the test fails.
        for (int n = 0; n < 100 && server.requests("/push_subscriptions/").size() <= i; n++) {
            Thread.sleep(20);
        }
        return server.requests("/push_subscriptions/").get(i).headers;
    }

    /** Job 6: the config's extra headers reach only the configured host; reserved, set or invalid ones do not. */
    @Test
    public void extraHeadersOnlyForConfiguredHost() throws Exception {
        AnalyticsStubServer server = new AnalyticsStubServer();
        try {
            List<String> logs = new ArrayList<>();
            AppConfig config = new AppConfig("token", server.url());
            config.logger = logs::add;
            // The four headers cover four cases: a plain custom header, one the HTTP client sets
            // itself, a lowercase authorization that clashes with the identity token, and a name
            // containing a space, which is not a valid header name.
            config.headers.put("X-Team", "blue");
            config.headers.put("User-Agent", "mine");
            config.headers.put("authorization", "Bearer other");
            config.headers.put("Bad Header", "x");
            new EmojiMetadataRepo(config).deleteToken("POST", "u1", "dev", "app", "id-1");
            Map<String, String> headers = received(server, 0);
            // The recorded header map is read with lowercase names, so "X-Team" is expected under
            // "x-team".
            assertEquals("blue", headers.get("x-team"));
            // The token "id-1" passed to deleteToken becomes the bearer value, and the configured
            // authorization must not replace it.
            assertEquals("Bearer id-1", headers.get("authorization"));
            assertTrue(headers.get("user-agent").startsWith("okhttp/"));
            assertFalse(headers.containsKey("bad header"));
            // The log line doubles as the assertion message, so a failure shows what was actually
            // logged.
            assertTrue(logs.get(0), logs.get(0).startsWith("Dropping invalid request header 'Bad Header': "));

            // baseUrl names another host, so nothing is added to requests to config.host.
            config.baseUrl = "http://localhost:1";
            // The identity token is null here, so the second request is checked only for the
            // missing extra header.
            new EmojiMetadataRepo(config).deleteToken("POST", "u2", "dev", "app", null);
            assertNull(received(server, 1).get("x-team"));
        } finally {
            server.stop();
        }
    }
}
