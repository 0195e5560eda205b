/*
 * Static methods and state that drive the optional modules in ModuleRegistry through the Android
 * application and activity lifecycle. attachBaseContext, onApplicationCreate and initWithConfig
 * each run at most once, each behind its own flag. The first two attach and create modules, some
 * of them only in the main process, and initWithConfig stores the options and initializes the
 * modules. onApplicationCreate also loads an activity name list and registers lifecycle callbacks
 * that feed the dispatch methods. Dispatch is dropped until initWithConfig has run, except that a
 * resume is held and replayed afterwards.
 */
package sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.vimedia.core.kinetic.jni.UmengNative;

import registry.ModuleRegistry;
import registry.ProcessInitializer;
import listeners.EmptyListener;
import modules.ExtendedSdkModule;
import modules.SdkModule;
import utils.AssetReader;
import util.Logger;
import utils.ProcessChecker;
import holder.ApplicationHolder;
import app.sdk.TrackerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkBootstrap {

    /**
     * One guard flag per entry point. Each flag is set before the work it guards, so a repeated or
     * re-entrant call returns at once.
     */
    private static boolean initialized = false;
    private static boolean attached = false;
    private static boolean applicationCreated = false;

    /**
     * Activity passed to dispatchActivityResumed before initWithConfig ran. Later calls overwrite
     * it, so only the last one is kept, and initWithConfig replays it and then clears it.
     */
    private static Activity currentActivity;

    /**
     * Options given to initWithConfig; null turns debug logging off and makes initModules skip the
     * state module.
     */
    private static Options config;

    /**
     * The 'list' array from the asset read in loadActivityWhitelist. It stays null until then, or
     * if parsing fails, and while it is null every activity passes isActivityAllowed.
     */
    private static JSONArray activityWhitelist;

    /**
     * Calls release on the base, state, billing, network, comm, deferred and uid modules in that
     * order, skipping absent ones; the extension module is not released.
     */
    private static void releasePlugins() {
        SdkModule module = ModuleRegistry.baseModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.stateModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.billingModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.networkModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.commModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.deferredModule;
        if(module != null)
            module.release();
        module = ModuleRegistry.uidModule;
        if(module != null)
            module.release();
    }

    /**
     * Returns false when the lowercased name and any non-empty list entry contain one another, and
     * true otherwise, including for an empty name or when no list is loaded. For example, entry
     * "splash" rejects "ui.SplashActivity", and name "Splash" is rejected by entry
     * "splashactivity".
     */
    private static boolean isActivityAllowed(String name) {
        Logger.debug("aaasss","checkActivityName  name : " + name);
        if(!TextUtils.isEmpty(name) && activityWhitelist != null) {
            for(int i = 0; i < activityWhitelist.length(); ++i) {
                try {
                    // Both sides are lowercased, so matching ignores case.
                    name = name.toLowerCase();
                    String whiteName = activityWhitelist.getString(i).toLowerCase();
                    if(!TextUtils.isEmpty(whiteName) && (name.contains(whiteName) || whiteName.contains(name))) {
                        Logger.debug("aaasss","checkActivityName  name : " + name);
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug("aaasss","checkActivityName  name : " + name);
        return true;
    }

    /**
     * Empty host hooks; activity start, stop and state saving are not passed to any module.
     */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onActivitySaveInstanceState(Activity activity) {
    }

    /**
     * Host hooks of the launcher activity. Its lifecycle already reaches the modules through the
     * registered callbacks, so these only report launch stages 2 and 3.
     */
    public static void onActivityCreate(Activity activity) {
        Reporter.reportLaunchStage(2);
    }

    public static void onActivityResume(Activity activity) {
        Reporter.reportLaunchStage(3);
    }

    public static void onActivityPause(Activity activity) {
    }

    /**
     * Runs once: installs the context holder, attaches the core manager, runs process
     * initialization and releases every module, and only then attaches the modules.
     */
    public static void attachBaseContext(Application app, Context context) {
        if (attached) {
            // already attached
            return;
        }

        attached = true;
        // Installed first so the modules attached below can reach the context through
        // ApplicationHolder.
        ApplicationHolder.install(context);
        // The core manager and process-level setup get the context before any module does.
        CoreManager.getInstance().applicationAttachBaseContext(app, context);
        ProcessInitializer.INSTANCE.initialize(app);
        releasePlugins();
        SdkModule module = ModuleRegistry.baseModule;
        if (module != null) {
            module.attachBaseContext(app, context);
        }
        // The state, billing and network modules attach only in the main process, where launch
        // stage 0 is also reported; the comm and uid modules attach in every process.
        if (ProcessChecker.isMainProcess(app)) {
            SdkModule stateModule = ModuleRegistry.stateModule;
            if (stateModule != null) {
                stateModule.attachBaseContext(app, context);
            }
            module = ModuleRegistry.billingModule;
            if (module != null) {
                module.attachBaseContext(app, context);
            }

            SdkModule networkModule = ModuleRegistry.networkModule;
            if (networkModule != null) {
                networkModule.attachBaseContext(app, context);
            }
            Reporter.reportLaunchStage(0);
        }
        SdkModule commModule = ModuleRegistry.commModule;
        if (commModule != null) {
            commModule.attachBaseContext(app, context);
        }
        SdkModule uidModule = ModuleRegistry.uidModule;
        if (uidModule != null) {
            uidModule.attachBaseContext(app, context);
        }
    }

    /**
     * Runs once: passes application creation to the core manager and then to the modules, then
     * loads the activity list and registers the lifecycle callbacks.
     */
    public static void onApplicationCreate(Application app) {
        if (applicationCreated) {
            // application create once
            return;
        }

        applicationCreated = true;
        Logger.info("aaasss","applicationOnCreate  1  " + app);
        CoreManager.getInstance().applicationOnCreate(app);
        SdkModule module = ModuleRegistry.baseModule;
        if (module != null) {
            module.onApplicationCreate(app);
        }
        // In the main process only, the state and billing modules are notified and launch stage 1
        // is reported. Unlike in attachBaseContext, the network module here is notified in every
        // process.
        if (ProcessChecker.isMainProcess(app)) {
            module = ModuleRegistry.stateModule;
            if (module != null) {
                module.onApplicationCreate(app);
            }

            module = ModuleRegistry.billingModule;
            if (module != null) {
                module.onApplicationCreate(app);
            }
            Reporter.reportLaunchStage(1);
        }
        SdkModule networkModule = ModuleRegistry.networkModule;
        if (networkModule != null) {
            networkModule.onApplicationCreate(app);
        }
        module = ModuleRegistry.commModule;
        if(module != null) {
            module.onApplicationCreate(app);
        }
        module = ModuleRegistry.uidModule;
        if(module != null) {
            module.onApplicationCreate(app);
        }
        // The extension module takes part in application creation, but not in attach, release or
        // activity dispatch.
        module = ModuleRegistry.extensionModule;
        if (module != null) {
            module.onApplicationCreate(app);
        }

        // The list is loaded before the callbacks are registered, so the first forwarded activity
        // is already filtered.
        loadActivityWhitelist(app);
        // Only created, resumed, paused and destroyed are forwarded; the dispatch methods apply
        // the initialization and name checks.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                dispatchActivityPaused(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                dispatchActivityCreated(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                dispatchActivityResumed(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                dispatchActivityDestroyed(activity);
            }
        });
    }

    /**
     * Used only when no extension module is registered. It sets the buy-channel flag and runs the
     * native init, then initializes the state module only when a config is set and isOptionF is
     * true, and then the billing module.
     */
    private static void initModules(Context context) {
        CoreManager.getInstance().setBuyChannelFlag(true);
        initUmeng(context);
        if(config != null && config.isOptionF()) {
            SdkModule stateModule = ModuleRegistry.stateModule;
            if(stateModule != null) {
                stateModule.init(context);
            }
        }
        SdkModule billingModule = ModuleRegistry.billingModule;
        if (billingModule != null) {
            billingModule.init(context);
        }
    }

    /**
     * Logs, then runs the native init through the JNI wrapper.
     */
    private static void initUmeng(Context context) {
        Logger.debug("dnsdk","initUmeng");
        UmengNative.init();
    }

    /**
     * Reads wb/actwhitelist.json from the assets and uses only a top-level 'list' array, as in
     * {"list":["splash"]}. A parse failure is printed and leaves the current list unchanged.
     */
    private static void loadActivityWhitelist(Context context) {
        String configJson = AssetReader.readText("wb/actwhitelist.json", context);
        try {
            JSONObject json = new JSONObject(configJson);
            if(json.has("list")) {
                activityWhitelist = json.getJSONArray("list");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once. It stores the options, sets up debug logging and the core manager, initializes
     * the modules, then replays any activity that resumed earlier.
     */
    public static void initWithConfig(Context context, Options config) {
        if (initialized) {
            return;
        }

        SdkBootstrap.config = config;
        // Set before any module is initialized, so a call made again during initialization returns
        // at once, and dispatch calls made from module init already pass the initialized check.
        initialized = true;
        if (SdkBootstrap.config != null) {
            TrackerManager.getInstance().setDebug(SdkBootstrap.config.isDebug());
        }
        CoreManager.getInstance().setLogEnabled(SdkBootstrap.config != null && SdkBootstrap.config.isDebug());

        // An activity held from before initialization is handed to the core manager before the
        // manager's init.
        if(currentActivity != null) {
            CoreManager.getInstance().setActivity(currentActivity);
        }
        CoreManager.getInstance().init();

        SdkModule baseModule = ModuleRegistry.baseModule;
        if (baseModule != null) {
            baseModule.init(context);
        }
        // When an extension module is present, it gets an empty listener and is initialized in
        // place of initModules, so the state and billing modules are not initialized here.
        ExtendedSdkModule extensionModule = ModuleRegistry.extensionModule;
        if (extensionModule != null) {
            extensionModule.setListener(new EmptyListener() {

            });
            extensionModule.init(context);
        } else {
            initModules(context);
        }
        SdkModule networkModule = ModuleRegistry.networkModule;
        if (networkModule != null) {
            networkModule.init(context);
        }
        SdkModule module = ModuleRegistry.deferredModule;
        if(module != null) {
            module.init(context);
        }
        module = ModuleRegistry.uidModule;
        if(module != null) {
            module.init(context);
        }
        // replay the activity that resumed before initialization
        if(currentActivity != null) {
            // Replayed as created and then resumed, after all modules are initialized; the
            // activity still goes through the name check.
            SdkBootstrap.dispatchActivityCreated(currentActivity);
            SdkBootstrap.dispatchActivityResumed(currentActivity);
            currentActivity = null;
        }
    }

    /**
     * Passes activity creation to the core manager and then to the base, state, billing, network,
     * comm, deferred and uid modules. Nothing happens before initialization, for a null activity,
     * or for a name rejected by isActivityAllowed.
     */
    public static void dispatchActivityCreated(Activity activity) {
        if (!initialized || activity == null || !isActivityAllowed(activity.getLocalClassName())) {
            return;
        }
        CoreManager.getInstance().activityOnCreate(activity);
        SdkModule manager = ModuleRegistry.baseModule;
        if (manager != null) {
            manager.onActivityCreated(activity);
        }

        manager = ModuleRegistry.stateModule;
        if (manager != null) {
            manager.onActivityCreated(activity);
        }
        manager = ModuleRegistry.billingModule;
        if (manager != null) {
            manager.onActivityCreated(activity);
        }
        manager = ModuleRegistry.networkModule;
        if (manager != null) {
            manager.onActivityCreated(activity);
        }
        manager = ModuleRegistry.commModule;
        if (manager != null) {
            manager.onActivityCreated(activity);
        }
        manager = ModuleRegistry.deferredModule;
        if(manager != null) {
            manager.onActivityCreated(activity);
        }
        manager = ModuleRegistry.uidModule;
        if(manager != null) {
            manager.onActivityCreated(activity);
        }
    }

    /**
     * Unlike the other dispatch methods, this one notifies only the base and state modules, and
     * the core manager is not called.
     */
    public static void dispatchActivityDestroyed(Activity activity) {
        if (!initialized || activity == null || !isActivityAllowed(activity.getLocalClassName())) {
            return;
        }
        SdkModule manager = ModuleRegistry.baseModule;
        if (manager != null) {
            manager.onActivityDestroyed(activity);
        }
        manager = ModuleRegistry.stateModule;
        if (manager != null) {
            manager.onActivityDestroyed(activity);
        }
    }

    /**
     * Uses the same checks and module order as dispatchActivityCreated, with the core manager told
     * of the pause first.
     */
    public static void dispatchActivityPaused(Activity activity) {
        if (!initialized || activity == null || !isActivityAllowed(activity.getLocalClassName())) {
            return;
        }
        CoreManager.getInstance().activityOnPause(activity);
        SdkModule manager = ModuleRegistry.baseModule;
        if (manager != null) {
            manager.onActivityPaused(activity);
        }

        manager = ModuleRegistry.stateModule;
        if (manager != null) {
            manager.onActivityPaused(activity);
        }
        manager = ModuleRegistry.billingModule;
        if (manager != null) {
            manager.onActivityPaused(activity);
        }
        manager = ModuleRegistry.networkModule;
        if (manager != null) {
            manager.onActivityPaused(activity);
        }
        manager = ModuleRegistry.commModule;
        if (manager != null) {
            manager.onActivityPaused(activity);
        }
        manager = ModuleRegistry.deferredModule;
        if(manager != null) {
            manager.onActivityPaused(activity);
        }
        manager = ModuleRegistry.uidModule;
        if(manager != null) {
            manager.onActivityPaused(activity);
        }

    }

    /**
     * Before initialization the activity, even a null one, is only remembered for initWithConfig
     * to replay, and no module is notified.
     */
    public static void dispatchActivityResumed(Activity activity) {
        if (!initialized) {
            currentActivity = activity;
            return;
        }
        if (!initialized || activity == null || !isActivityAllowed(activity.getLocalClassName())) {
            return;
        }
        // After initialization the core manager is called first, then the modules in the same
        // order as in dispatchActivityCreated.
        CoreManager.getInstance().activityOnResume(activity);
        SdkModule manager = ModuleRegistry.baseModule;
        if (manager != null) {
            manager.onActivityResumed(activity);
        }

        manager = ModuleRegistry.stateModule;
        if (manager != null) {
            manager.onActivityResumed(activity);
        }
        manager = ModuleRegistry.billingModule;
        if (manager != null) {
            manager.onActivityResumed(activity);
        }
        manager = ModuleRegistry.networkModule;
        if (manager != null) {
            manager.onActivityResumed(activity);
        }
        manager = ModuleRegistry.commModule;
        if (manager != null) {
            manager.onActivityResumed(activity);
        }
        manager = ModuleRegistry.deferredModule;
        if(manager != null) {
            manager.onActivityResumed(activity);
        }
        manager = ModuleRegistry.uidModule;
        if(manager != null) {
            manager.onActivityResumed(activity);
        }
    }
}
