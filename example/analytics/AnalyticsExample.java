/*
 * Runs the analytics client end to end in a Robolectric test. A local server is given flags for
 * one user, and a DeviceIdHelper is set up against the server's URL. The test captures one event,
 * identifies the user, calls close2, then polls until the server holds two events and the client's
 * flag map is filled. Afterwards it prints the OAID read through a second helper. Last, it sends a
 * risk request through a DataReporter whose service is a LocalReportServer.
 */
package analytics;

import apdid.ApdidRequest;
import apdid.ApdidResult;
import app.deviceid.DeviceIdHelper;
import com.alipay.tscenter.biz.rpc.report.general.LocalReportServer;
import config.AppConfig;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import report.DataReporter;
import server.AnalyticsStubServer;

/**
 * Starts the analytics server stand-in, sets the client up against it, captures, identifies and
 * flushes (close2), then prints what the server received and the flags the client loaded; then
 * reads the device's OAID and fetches a risk report from the report-service stand-in (see README, "Example").
 */
@RunWith(RobolectricTestRunner.class)
public final class AnalyticsExample {
    @Test
    public void run() throws Exception {
        AnalyticsStubServer server = new AnalyticsStubServer();
        // These are the flags the server holds for user-42, the same id that is identified below.
        server.flags.put("user-42", Map.of("new-onboarding", true));
        AppConfig config = new AppConfig("example-token", server.url());
        config.logger = message -> System.out.println("client: " + message);
        DeviceIdHelper client = new DeviceIdHelper(0);
        client.setup(config);
        client.capture("app_opened", null, Map.of("screen", "home"), null, null, null, null);
        client.identify("user-42", Map.of("plan", "pro"), null);
        client.close2();
        // The test polls at most 100 times, 50 ms apart, which is about five seconds. It stops
        // once at least two events have arrived and the flag map is non-empty. When time runs out,
        // it goes on and prints whatever arrived.
        for (int i = 0; i < 100 && (server.events().size() < 2 || config.featureFlags.flags.isEmpty()); i++) {
            Thread.sleep(50);
        }
        for (AnalyticsStubServer.Received r : server.requests("/")) {
            System.out.println("server got " + r.method + " " + r.path + (r.query == null ? "" : "?" + r.query) + " " + r.body);
        }
        System.out.println("client flags: " + config.featureFlags.flags);
        server.stop();

        System.out.println("oaid: " + new DeviceIdHelper(11).getOaid(RuntimeEnvironment.getApplication()));
        // The static reporter and its service are assigned before fetchRiskInfo is called below.
        DeviceIdHelper.dataReporter = new DataReporter();
        DeviceIdHelper.dataReporter.service = new LocalReportServer();
        ApdidRequest request = new ApdidRequest();
        request.os = "android";
        request.rpcVersion = "8";
        request.dynamicKey = "example-key";
        request.deviceData = Map.of("model", "example");
        ApdidResult risk = client.fetchRiskInfo(request);
        System.out.println("risk report: success=" + risk.success + " apdid=" + risk.apdid + " apdidToken=" + risk.apdidToken
                + " drmSwitch=" + risk.drmSwitchPrimary + "," + risk.drmSwitchSecondary);
    }
}
