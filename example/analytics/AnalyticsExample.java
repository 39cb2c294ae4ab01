package analytics;

import app.deviceid.DeviceIdHelper;
import config.AppConfig;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.AnalyticsStubServer;

/**
 * Starts the analytics server stand-in, sets the client up against it, captures, identifies and
 * flushes (close2), then prints what the server received and the flags the client loaded (see README, "Example").
 */
@RunWith(RobolectricTestRunner.class)
public final class AnalyticsExample {
    @Test
    public void run() throws Exception {
        AnalyticsStubServer server = new AnalyticsStubServer();
        server.flags.put("user-42", Map.of("new-onboarding", true));
        AppConfig config = new AppConfig("example-token", server.url());
        config.logger = message -> System.out.println("client: " + message);
        DeviceIdHelper client = new DeviceIdHelper(0);
        client.setup(config);
        client.capture("app_opened", null, Map.of("screen", "home"), null, null, null, null);
        client.identify("user-42", Map.of("plan", "pro"), null);
        client.close2();
        for (int i = 0; i < 100 && (server.events().size() < 2 || config.featureFlags.flags.isEmpty()); i++) {
            Thread.sleep(50);
        }
        for (AnalyticsStubServer.Received r : server.requests("/")) {
            System.out.println("server got " + r.method + " " + r.path + (r.query == null ? "" : "?" + r.query) + " " + r.body);
        }
        System.out.println("client flags: " + config.featureFlags.flags);
        server.stop();
    }
}
