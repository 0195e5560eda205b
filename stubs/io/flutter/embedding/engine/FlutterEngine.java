// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine (the Flutter engine is a host and
// not served). No Dart VM: it holds the messenger (DartExecutor) and the registered plugins, attaches
// them to the engine and to the hosting activity, and detaches them again.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final PluginRegistry plugins = new PluginRegistry();
    private Activity activity;

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(() -> activity);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activity = null;
    }

    public void destroy() {
        // Flutter's destroy also detaches ActivityAware plugins from the activity; here only
        // onDetachedFromEngine runs.
        for (FlutterPlugin p : plugins.list) p.onDetachedFromEngine(binding);
        plugins.list.clear();
    }

    public class PluginRegistry {
        final List<FlutterPlugin> list = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            // Flutter's registry skips a plugin whose class is already added; this stub adds and
            // attaches duplicates again.
            list.add(plugin);
            plugin.onAttachedToEngine(binding);
            Activity a = activity;
            if (a != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(() -> a);
        }
    }
}
