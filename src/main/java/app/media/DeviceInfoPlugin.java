/*
 * A Flutter plugin that registers a method channel when attached to an engine and removes its
 * handler when detached. Any method other than getDeviceInfo is answered with notImplemented.
 * getDeviceInfo replies with a map of Build values, where sdkInt is an int and the other values
 * are strings.
 */
package app.media;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Answers "getDeviceInfo" on "speech_cue/device_info" with the device's Build values. */
public final class DeviceInfoPlugin implements FlutterPlugin {
    public static final String CHANNEL = "speech_cue/device_info";

    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> {
            if (!"getDeviceInfo".equals(call.method)) {
                result.notImplemented();
                return;
            }
            // LinkedHashMap keeps the keys in the order they are added, so the codec sends them to
            // Dart in that order.
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("release", Build.VERSION.RELEASE);
            result.success(info);
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            // Clearing the handler stops calls from reaching this plugin after detach. The null
            // check makes a second detach do nothing.
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }
}
