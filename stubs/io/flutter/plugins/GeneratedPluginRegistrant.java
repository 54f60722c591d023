/*
 * Stand-in for the Flutter tool's generated plugin registrant (io.flutter.plugins), not rebuilt
 * here: the app uses no Flutter plugin, so there is nothing to register.
 */
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterActivity registry) {
    }
}
