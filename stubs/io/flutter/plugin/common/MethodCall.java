/*
 * Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), an engine that
 * is not rebuilt here: just what lets this app's Android side run.
 */
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method's name and its arguments.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key when the arguments are a map, else null.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
