// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry.
package io.flutter.embedding.engine.plugins;

/**
 * Only add here; Flutter's registry also has get and remove.
 */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
