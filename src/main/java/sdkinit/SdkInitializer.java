/*
 * Scans the application's manifest meta-data, then creates and runs by reflection each
 * AppInitializer listed there, logging each result.
 */
package sdkinit;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.sdk.AppInitializer;
import util.Logger;

/**
 * Runs the AppInitializers the manifest names: each application meta-data entry whose value is
 * "AppInitializer" has the initializer's class name as its key (the androidx.startup pattern).
 */
public final class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        Bundle meta;
        try {
            // GET_META_DATA is required; without it metaData is null.
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Null when the manifest declares no application meta-data.
        if (meta == null) {
            return;
        }
        for (String key : meta.keySet()) {
            // Comparing from the constant side tolerates null and non-string values.
            if ("AppInitializer".equals(meta.get(key))) {
                try {
                    // The class needs a no-argument constructor; a missing class, a wrong type or
                    // a throwing init lands in the catch below.
                    AppInitializer initializer = (AppInitializer) Class.forName(key).getDeclaredConstructor().newInstance();
                    Logger.debug("sdk-init", key + " init: " + initializer.init(app));
                } catch (Exception e) {
                    Logger.debug("sdk-init", key + " failed: " + e);
                }
            }
        }
    }
}
