// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, the engine's messenger (the
// Flutter engine is a host and not served). No Dart VM runs here: a test or AppRun plays Dart. It
// calls into the app with callFromDart and receives the app's invokeMethod calls through the static
// dartListener; with no listener set they are logged.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** Receives what the app sends to Dart. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    public static volatile DartListener dartListener;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void invokeDart(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) listener.onInvoke(channel, method, arguments);
        else Log.i("DartExecutor", "to dart " + channel + "." + method + " " + arguments);
    }

    /** Dart's side of a call: runs the channel's handler, which answers through result. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // The handler runs at once on the calling thread, whereas Flutter delivers Dart's calls to
        // handlers on the platform main thread.
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
