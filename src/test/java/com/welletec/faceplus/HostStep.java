/*
 * Builds one WorkManager configuration whose executor and task executor both run each job on the
 * thread that hands it over. It installs a WorkManagerImpl built from that configuration as the
 * delegate, starts ProcessLifecycleOwner for the app, and attaches a capabilities object to
 * Robolectric's active network. Nothing is returned or kept here; every effect lives in those
 * singletons and in the shadow ConnectivityManager.
 */
package com.welletec.faceplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's step before the app's own onCreate (registered in robolectric.properties), for each
 * newly created app. On a device androidx.startup's provider initializes WorkManager and attaches
 * ProcessLifecycleOwner before Application.onCreate runs, and the phone's network is up and
 * validated; Robolectric runs no provider, so this does both (WorkManager with synchronous
 * executors) and has the active network report itself validated.
 */
@Implements(Application.class)
public class HostStep extends ShadowApplication {
    @RealObject private Application app;

    @Implementation
    protected void onCreate() {
        // Runnable::run executes each job inline instead of on a pool thread.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // An in-memory database that may be used from the main thread, as WorkManager's own test setup does.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // Called by reflection, with the app passed as its Context argument.
        ReflectionHelpers.callStaticMethod(ProcessLifecycleOwner.class, "init", ClassParameter.from(Context.class, app));

        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        // Both INTERNET and VALIDATED are added, so a check for either capability on the active
        // network passes.
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Keyed by the network that Robolectric reports as active at this moment.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
    }
}
