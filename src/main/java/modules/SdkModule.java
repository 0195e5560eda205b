/*
 * Defines the lifecycle hooks that SdkBootstrap calls on each module. Every hook is empty by
 * default, so a module implements only the ones it needs.
 */
package modules;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * A part of the SDK that SdkBootstrap drives through the application and activity lifecycle. A
 * module overrides only the steps it takes part in; the others do nothing.
 */
public interface SdkModule {
    default void release() {
    }

    /**
     * Receives both the application and the base context passed to Application.attachBaseContext.
     */
    default void attachBaseContext(Application app, Context base) {
    }

    default void onApplicationCreate(Application app) {
    }

    default void init(Context context) {
    }

    default void onActivityCreated(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }
}
