package com.welletec.faceplus;

import android.app.Application;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's step before the app's own onCreate (registered in robolectric.properties): on a device
 * androidx.startup's provider initializes WorkManager before Application.onCreate runs; Robolectric
 * runs no provider, so this does it, with synchronous executors, for each newly created app.
 */
@Implements(Application.class)
public class HostStep extends ShadowApplication {
    @RealObject private Application app;

    @Implementation
    protected void onCreate() {
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // An in-memory database that may be used from the main thread, as WorkManager's own test setup does.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
