/*
 * Exposes a session's material type and context id to callers of loadAd.
 */
package sessionapi

/** What a caller of AdLoader.loadAd holds. */
interface AdSessionApi {
    fun getMaterialType(): Int
    fun getContextId(): String
}
