// Stand-in for Flutter's io.flutter.plugin.common.MethodCall.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument of a map; null arguments give null, other kinds throw ClassCastException. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's reads JSONObject arguments too; here they throw.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
