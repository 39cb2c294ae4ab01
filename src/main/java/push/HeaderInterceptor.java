/*
 * OkHttp interceptor that adds the configured extra headers to requests whose host matches the
 * host of the configured base URL. The constructor parses the base URL once and keeps the header
 * map. intercept then copies each allowed header onto a rebuilt request before passing it down the
 * chain. A header is skipped if its lowercased name is in the reserved set or the request already
 * carries it. A header OkHttp rejects is logged and dropped without failing the request.
 */
package push;

import config.AppConfig;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class HeaderInterceptor implements okhttp3.Interceptor {
    /**
     * Entries are lowercase; intercept lowercases each configured name with Locale.ROOT before the
     * lookup, so 'Content-Type' is skipped too.
     */
    public static final Set ignoredHeaders = kotlin.collections.ArraysKt.toSet(new String[]{"content-type", "user-agent", "accept-encoding", "content-encoding"});
    public final AppConfig config;
    public final String host;
    public final Map headers;

    public HeaderInterceptor(AppConfig appConfig) {
        okhttp3.HttpUrl url;
        this.config = appConfig;
        String baseUrl = appConfig.baseUrl;
        Intrinsics.checkNotNullParameter(baseUrl, "<this>");
        url = okhttp3.HttpUrl.parse(baseUrl);
        // An unparsable base URL leaves host null; a request host is never null, so the host check
        // in intercept then fails for every request and no headers are added.
        this.host = url != null ? url.host() : null;
        this.headers = kotlin.collections.MapsKt.toMap(appConfig.headers);
    }

    @Override
    public final okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws java.io.IOException {
        Map map = this.headers;
        boolean isEmpty = map.isEmpty();
        okhttp3.Request request = chain.request();
        // Extra headers are only added to requests going to the configured host.
        if (isEmpty || !Intrinsics.areEqual(request.url().host(), this.host)) {
            return chain.proceed(request);
        }
        okhttp3.Request.Builder builder = request.newBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            String lowerCase = name.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Reserved headers and headers already set on the request are left untouched.
            if (!ignoredHeaders.contains(lowerCase) && request.headers().get(name) == null) {
                try {
                    builder.header(name, value);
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
        return chain.proceed(builder.build());
    }
}
