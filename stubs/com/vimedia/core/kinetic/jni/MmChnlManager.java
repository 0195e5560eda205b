// Stand-in for the vendor SDK's JNI class com.vimedia.core.kinetic.jni.MmChnlManager (native code,
// not served): values are read from the MM channel config CoreNative fetched and holds.
// Called members only.
package com.vimedia.core.kinetic.jni;

import org.json.JSONException;
import org.json.JSONObject;

public class MmChnlManager {
    public static String getValueForKey(String key) {
        String data = CoreNative.nativeGetMMChl();
        try {
            return data.isEmpty() ? "" : new JSONObject(data).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }
}
