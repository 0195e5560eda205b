// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is a host and not
// served): a method name plus its arguments, which are a Map or null.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there are no arguments; throws unless they are a Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        // Flutter's MethodCall also reads a JSONObject's value here; this stub throws for it.
        throw new ClassCastException("arguments are not a Map: " + arguments.getClass());
    }
}
