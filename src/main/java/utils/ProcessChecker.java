/*
 * Finds the current process name and compares it with the package name. The answer is cached in a
 * static field for the life of the process.
 */
package utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Tells whether this is the app's main process, the one named after the package.
 */
public final class ProcessChecker {
    /**
     * Null until the first check; after that the cached answer never changes.
     */
    private static Boolean mainProcess;

    public static boolean isMainProcess(Context context) {
        if (mainProcess == null) {
            String name = processName(context);
            // When the name cannot be found, this is taken as the main process, which every app has.
            mainProcess = name == null || name.equals(context.getPackageName());
        }
        return mainProcess;
    }

    private static String processName(Context context) {
        // From Android P, Application.getProcessName gives the name directly, without a process
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName() != null) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Before P, or when that call returns null, the name comes from the running-process list,
        // matched by this process's pid.
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Matching by pid picks this process among all of the app's processes; a secondary
                // process such as "package:remote" has a name that differs from the package.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // Null when the list is unavailable or no entry has this pid.
        return null;
    }
}
