// Stand-in for the vendor SDK's JNI class com.vimedia.core.kinetic.jni.ADNative (native code, not
// served): no vendor ad-config backend, so a forced update is only logged. Called members only.
package com.vimedia.core.kinetic.jni;

import util.Logger;

public class ADNative {
    public static void forceUpdateADCfg() {
        Logger.info("ADNative", "forceUpdateADCfg: no vendor ad config server");
    }
}
