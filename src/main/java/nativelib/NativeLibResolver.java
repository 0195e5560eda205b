/*
 * Maps a native library name to the file actually present in the app's native library folder,
 * falling back to the given name whenever no better match is found.
 */
package nativelib;

import android.app.Application;

import java.io.File;

import sdk.core.CoreManager;

/**
 * Finds the file name under which a native library ships in the app's native library folder.
 */
public final class NativeLibResolver {
    private static final NativeLibResolver INSTANCE = new NativeLibResolver();

    public static NativeLibResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Returns name itself when that file exists or no file fits; otherwise the first file named
     * after its stem, e.g. "libvigame-2.so" for "libvigame.so".
     */
    public String resolve(String name) {
        Application app = CoreManager.getInstance().getApplication();
        String[] files = app == null ? null : new File(app.getApplicationInfo().nativeLibraryDir).list();
        // files is null when no application is registered or the folder cannot be listed; the
        // check short-circuits there, so a null app is never dereferenced.
        if (files == null || new File(app.getApplicationInfo().nativeLibraryDir, name).exists()) {
            return name;
        }
        // Only a trailing .so is cut. "libvigame.so" gives the stem "libvigame", which both
        // "libvigame-2.so" and "libvigamex.so" match; the first match in File.list's unspecified
        // order wins.
        String stem = name.endsWith(".so") ? name.substring(0, name.length() - 3) : name;
        for (String file : files) {
            if (file.startsWith(stem) && file.endsWith(".so")) {
                return file;
            }
        }
        return name;
    }
}
