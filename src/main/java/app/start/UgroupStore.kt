/*
 * Stores the current user group string in preferences under key cugroup.
 */
package app.start

import storage.PrefsStore
import functions.Store

public class UgroupStore : Store<String, String> {
    companion object {
        fun setUgroup(ugroup: String) {
            PrefsStore.instance.putString("cugroup", ugroup)
        }
    }
}
