/*
 * Stand-in for the Flutter engine's embedding (io.flutter.app), an engine that is not rebuilt
 * here: just what lets this app's Android side run.
 */
package io.flutter.app;

import android.app.Application;

/**
 * The Flutter application: a plain Application here.
 */
public class FlutterApplication extends Application {
}
