/*
 * Base for startup hooks that get the Application and return whether they succeeded.
 */
package app.sdk;

import android.app.Application;

public abstract class AppInitializer {

    public abstract boolean init(Application application);
}
