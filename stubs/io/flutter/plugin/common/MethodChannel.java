/*
 * Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), an engine that
 * is not rebuilt here: just what lets this app's Android side run.
 */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

/**
 * A named channel of method calls between the app and the Dart side.
 */
public class MethodChannel {
    private final FlutterView messenger;
    private final String name;

    public MethodChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invokeMethod(name, method, arguments);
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
