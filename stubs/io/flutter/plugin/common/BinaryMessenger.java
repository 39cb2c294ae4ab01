// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (an interface in Flutter). It skips
// the binary codec: calls and replies pass as Java objects, checked against the standard codec's
// types, and a driver plays the Dart side through deliver() and sent().
package io.flutter.plugin.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Map.Entry<String, MethodCall>> sent = new ArrayList<>();

    /** Calls method on channel as Dart would and returns the handler's reply. */
    public Reply deliver(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("MissingPluginException: no handler on " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, codec(arguments)), reply);
        return reply;
    }

    /** Every (channel, call) the platform side sent to Dart, oldest first. */
    public List<Map.Entry<String, MethodCall>> sent() {
        return sent;
    }

    void send(String channel, MethodCall call) {
        sent.add(new AbstractMap.SimpleEntry<>(channel, new MethodCall(call.method, codec(call.arguments))));
    }

    /** Throws, as StandardMessageCodec does, for a value it cannot encode. */
    static Object codec(Object value) {
        if (value instanceof List) {
            for (Object item : (List<?>) value) codec(item);
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                codec(entry.getKey());
                codec(entry.getValue());
            }
        } else if (!(value == null || value instanceof Boolean || value instanceof Number
                || value instanceof CharSequence || value instanceof byte[] || value instanceof int[]
                || value instanceof long[] || value instanceof double[] || value instanceof float[])) {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
        // The same object comes back, where the codec would decode a copy, with a Float turned
        // into a Double and a CharSequence into a String.
        return value;
    }

    /** A recorded reply: kind is SUCCESS, ERROR, NOT_IMPLEMENTED, or null while none came. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        private void reply(String kind) {
            if (this.kind != null) throw new IllegalStateException("Reply already submitted");
            this.kind = kind;
        }

        @Override
        public void success(Object result) {
            reply("SUCCESS");
            value = codec(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply("ERROR");
            code = errorCode;
            message = errorMessage;
            details = codec(errorDetails);
        }

        @Override
        public void notImplemented() {
            reply("NOT_IMPLEMENTED");
        }

        @Override
        public String toString() {
            if ("SUCCESS".equals(kind)) {
                return "SUCCESS " + (value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value);
            }
            return "ERROR".equals(kind) ? "ERROR " + code + " " + message + " " + details : String.valueOf(kind);
        }
    }
}
