package com.welletec.faceplus;

import android.app.Application;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.lang.reflect.Field;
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
    protected void onCreate() throws Exception {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        WorkManager.initialize(app,
                new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build());
    }
}
