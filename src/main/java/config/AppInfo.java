/*
 * One shared instance that needs setApplication before most reads. The app id comes from that
 * application's settings file and the buy channel from CoreManager. The native-library check and
 * the launcher name come from the installed package.
 */
package config;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import sdk.core.CoreManager;
import settings.Settings;

/**
 * The app's identity for the SDK: app id from the settings file, the launcher activity and native
 * library from the installed package.
 */
public class AppInfo {
    private static final AppInfo instance = new AppInfo();
    private Application application;

    public static AppInfo getInstance() {
        return instance;
    }

    public void setApplication(Application app) {
        application = app;
    }

    public String getAppId() {
        return Settings.get(application).getAppId();
    }

    public boolean isBuyChannel() {
        return CoreManager.getInstance().isBuyChannel();
    }

    public boolean isNativeInit() {
        // False without an application. Otherwise true when the named library file is in the app's
        // native library directory.
        return application != null
                && new File(application.getApplicationInfo().nativeLibraryDir, "libvigame.so").exists();
    }

    /** The launcher activity's name as Activity.getLocalClassName() gives it. */
    public String getMainActivityName() {
        Intent launch = application == null ? null
                : application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (launch == null || launch.getComponent() == null) return "";
        String name = launch.getComponent().getClassName();
        String prefix = application.getPackageName() + ".";
        // With package com.x, a launcher named com.x.ui.Main gives ui.Main. A launcher outside the
        // package is returned whole.
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }
}
