/*
 * Stand-in for the Flutter engine's embedding (io.flutter.app), an engine that is not rebuilt
 * here: just what lets this app's Android side run.
 */
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

/**
 * An activity that shows a Flutter view; the view carries the platform channels.
 */
public class FlutterActivity extends Activity {
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
