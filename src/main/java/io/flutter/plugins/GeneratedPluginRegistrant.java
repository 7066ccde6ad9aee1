/*
 * Adds one new YoutubePlugin to the engine's plugin registry, which attaches it to that engine.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plugins with the engine; the Flutter tool writes this class in a real build. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new youtube.plugin.YoutubePlugin());
    }
}
