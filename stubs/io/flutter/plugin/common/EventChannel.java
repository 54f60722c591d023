/*
 * Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), an engine that
 * is not rebuilt here: just what lets this app's Android side run.
 */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

/**
 * A named stream of events from the app to the Dart side.
 */
public class EventChannel {
    private final FlutterView messenger;
    private final String name;

    public EventChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
