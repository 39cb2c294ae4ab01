package push;

import app.config.AppConfig;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HeaderInterceptor implements f4.n {
    /**
     * These entries are lowercase and are matched against lowercased header names, so the check
     * ignores case.
     */
    public static final Set ignoredHeaders = B3.h.E(new String[]{"content-type", "user-agent", "accept-encoding", "content-encoding"});
    public final AppConfig config;
    public final String host;
    public final Map headers;

    public HeaderInterceptor(AppConfig appConfig) {
        f4.m_2 url;
        this.config = appConfig;
        String baseUrl = appConfig.baseUrl;
        N3.h.e("<this>", baseUrl);
        try {
            f4.l_2 urlBuilder = new f4.l_2();
            urlBuilder.c(null, baseUrl);
            url = urlBuilder.a();
        } catch (IllegalArgumentException ignored) {
            url = null;
        }
        this.host = url != null ? url.d : null;
        this.headers = B3.u_2.R(appConfig.headers);
    }

    @Override
    public final f4.t_2 a(k4.e_2 chain) {
        Map map = this.headers;
        boolean isEmpty = map.isEmpty();
        X0.c_2 request = chain.e;
        // Extra headers are only added to requests going to the configured host.
        if (isEmpty || !N3.h.a(((f4.m_2) request.b).d, this.host)) {
            return chain.b(request);
        }
        C0.c_2 builder = request.k();
        // Each header is checked on its own, so one bad entry does not stop the rest.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            String lowerCase = name.toLowerCase(Locale.ROOT);
            N3.h.d("toLowerCase(...)", lowerCase);
            // Reserved headers and headers already set on the request are left untouched.
            if (!ignoredHeaders.contains(lowerCase) && ((f4.k_2) request.d).b(name) == null) {
                // An invalid header name or value throws here, and that header is logged and
                // skipped.
                try {
                    builder.f(name, value);
                } catch (IllegalArgumentException e) {
                    AppConfig appConfig = this.config;
                    StringBuilder sb = new StringBuilder("Dropping invalid request header '");
                    sb.append(name);
                    sb.append("': ");
                    sb.append(e.getMessage());
                    appConfig.logger.log(sb.toString());
                }
            }
        }
        return chain.b(builder.b());
    }
}
