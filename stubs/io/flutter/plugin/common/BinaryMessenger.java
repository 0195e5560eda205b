// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter engine is a host and
// not served). Instead of encoded byte messages it carries method calls in-process between the
// native handlers and whoever plays Dart (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets, or with null removes, the handler that receives Dart's calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a native-to-Dart call on a channel to the Dart side. */
    void invokeDart(String channel, String method, Object arguments);
}
