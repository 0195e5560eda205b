// Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity (the Flutter engine is
// a host and not served). A real androidx FragmentActivity that creates an engine stand-in and
// registers the app's plugins the way Flutter does, through io.flutter.plugins.GeneratedPluginRegistrant
// (found by reflection), then attaches them to this activity; onDestroy detaches and destroys it.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's activity, which hosts the engine in a FlutterFragment with a
        // FlutterView, this stub creates the engine directly, with no fragment or view.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w("FlutterFragmentActivity", "plugins not registered", e);
        }
    }

    /** The engine stand-in; its DartExecutor is where a test or AppRun plays Dart. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.detachFromActivity();
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}
