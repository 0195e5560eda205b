package sessionapi

/** What a caller of AdLoader.loadAd holds (also known as db.AdSessionApi). */
interface AdSessionApi {
    fun getMaterialType(): Int
    fun getContextId(): String
}
