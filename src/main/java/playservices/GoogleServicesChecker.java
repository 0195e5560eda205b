/*
 * Reports Play services availability by looking up the gms package through PackageManager and
 * keeping the latest code in a static field.
 */
package playservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Checks for Google Play services with GoogleApiAvailability's result codes, without the
 * play-services library: 0 (SUCCESS) when the com.google.android.gms package is installed and
 * enabled, 1 (SERVICE_MISSING) when absent, 3 (SERVICE_DISABLED) when disabled.
 */
public final class GoogleServicesChecker {
    /** The last result of isGooglePlayServicesAvailable, -1 before the first check. */
    public static int status = -1;

    private static final GoogleServicesChecker INSTANCE = new GoogleServicesChecker();

    public static GoogleServicesChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Every call rewrites the shared status, so status holds the result of the latest call from
     * any caller.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Flags 0 ask for no extra data; a package that is not installed throws
            // NameNotFoundException, which is handled below.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            status = info.enabled ? 0 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            status = 1;
        }
        return status;
    }
}
