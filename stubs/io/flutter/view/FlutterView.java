/*
 * Stand-in for the Flutter engine's view (io.flutter.view), an engine that is not rebuilt here:
 * just what lets this app's Android side run and lets a stand-in for the Dart side talk to it.
 */
package io.flutter.view;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The view and the messenger of its channels. The app's side sets handlers; the Dart side's
 * stand-in calls methods, listens to event channels and receives the app's invokeMethod calls.
 */
public class FlutterView extends View {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private static MethodChannel.MethodCallHandler dartHandler;

    public FlutterView(Context context) {
        super(context);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * The app's call to the Dart side; it has no reply.
     */
    public void invokeMethod(String channel, String method, Object arguments) {
        if (dartHandler != null) {
            dartHandler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }

    /** The Dart side: calls a method on a channel; false when no handler is set. */
    public boolean callMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }

    /** The Dart side: receives the app's calls, for every view. */
    public static void setDartHandler(MethodChannel.MethodCallHandler handler) {
        dartHandler = handler;
    }

    /** The Dart side: starts listening to an event channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    /** The Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
