// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: one messenger, one plugin list.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    /** Adding attaches the plugin at once; a second plugin of the same class is ignored. */
    public PluginRegistry getPlugins() {
        return plugin -> {
            if (plugins.putIfAbsent(plugin.getClass(), plugin) == null) {
                plugin.onAttachedToEngine(binding);
            }
        };
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
