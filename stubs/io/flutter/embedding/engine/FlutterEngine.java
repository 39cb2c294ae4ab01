// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: one messenger, one plugin list.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(dartExecutor.getBinaryMessenger());
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    /** Adding attaches the plugin at once. */
    public PluginRegistry getPlugins() {
        // Attaches every plugin added, duplicates too; Flutter's registry skips a second of the
        // same class.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        };
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
