// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the Flutter engine is a host and
// not served). A named channel on a BinaryMessenger: Dart's calls reach the handler set here, and
// invokeMethod hands a call to the Dart side. Called members only.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        // Flutter encodes the call and sends it asynchronously; here it goes straight to
        // invokeDart on the caller's thread.
        messenger.invokeDart(name, method, arguments);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
