// Stand-in for Flutter's engine: holds the messenger to Dart, the plugins and the platform view
// types, and creates platform views for Dart.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins =
            new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(dartExecutor, platformViewRegistry));

    /**
     * Unlike Flutter's engine, this constructor loads no native library and attaches to no native
     * engine.
     */
    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Dart's end: creates a view of a registered type with its creation params, as Dart asks the engine. */
    public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
        return platformViewRegistry.create(context, viewType, viewId, creationParams);
    }
}
