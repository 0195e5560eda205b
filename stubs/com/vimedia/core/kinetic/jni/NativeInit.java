// Stand-in for the vendor SDK's JNI loader com.vimedia.core.kinetic.jni.NativeInit: loads the
// named native library when the package ships it (AppInfo.isNativeInit checks that first).
// Called members only.
package com.vimedia.core.kinetic.jni;

public class NativeInit {
    public static void init(String libName) {
        System.loadLibrary(libName);
    }
}
