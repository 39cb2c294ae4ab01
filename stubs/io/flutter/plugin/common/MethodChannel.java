// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel, routed through the stand-in messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler under this channel's name; null unregisters. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            // Stored unwrapped: Flutter turns a thrown RuntimeException into an error reply; here
            // it reaches deliver's caller.
            messenger.handlers.put(name, handler);
        }
    }

    /** Sends a call to the Dart side without waiting for a reply. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
