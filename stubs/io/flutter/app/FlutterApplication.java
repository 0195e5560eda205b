// Stand-in for Flutter's io.flutter.app.FlutterApplication. The Flutter engine is a host that is
// not served from Maven Central; here the application is a plain android.app.Application.
package io.flutter.app;

import android.app.Application;

/**
 * Flutter's own FlutterApplication starts Flutter's loader initialization in onCreate; this stub
 * adds no onCreate.
 */
public class FlutterApplication extends Application {
}
