/*
 * Holds the attribution fields that Gson fills from the server's JSON. Each getter returns its
 * field unchanged, so a key missing from the JSON reads as null; isNatural is the exception and
 * defaults to true.
 */
package model

import com.google.gson.annotations.SerializedName

/** Attribution data from the attribution server: the promotion source and its callback fields. */
class AscribeData {
    /**
     * Kept as a nullable Boolean so an absent key can be told apart from false; isNatural turns
     * that absence into true.
     */
    @SerializedName("natural") private var natural: Boolean? = null
    /**
     * The fields have no setters in this class; Gson writes them by reflection under their
     * SerializedName keys, and each stays null when its key is absent.
     */
    @SerializedName("platform") private var platform: String? = null
    @SerializedName("ip") private var ip: String? = null
    @SerializedName("callbackUrl") private var callbackUrl: String? = null
    @SerializedName("callbackParam") private var callbackParam: String? = null
    @SerializedName("cid") private var cid: String? = null
    @SerializedName("campaignId") private var campaignId: String? = null
    @SerializedName("adId") private var adId: String? = null
    @SerializedName("unionSite") private var unionSite: String? = null
    @SerializedName("csite") private var csite: String? = null
    @SerializedName("ctype") private var ctype: String? = null
    @SerializedName("advertiserId") private var advertiserId: String? = null
    @SerializedName("dataCampaignId") private var dataCampaignId: String? = null
    @SerializedName("dataUnionSite") private var dataUnionSite: String? = null
    @SerializedName("dataCallbackParam") private var dataCallbackParam: String? = null
    @SerializedName("dataCid") private var dataCid: String? = null
    @SerializedName("gaid") private var gaid: String? = null
    @SerializedName("reportIp") private var reportIp: String? = null
    @SerializedName("ua") private var ua: String? = null

    /** Natural (unattributed) traffic unless the server says otherwise. */
    fun isNatural(): Boolean = natural ?: true
    fun getPlatform() = platform
    fun getIp() = ip
    fun getCallbackUrl() = callbackUrl
    fun getCallbackParam() = callbackParam
    fun getCid() = cid
    fun getCampaignId() = campaignId
    fun getAdId() = adId
    fun getUnionSite() = unionSite
    fun getCsite() = csite
    fun getCtype() = ctype
    fun getAdvertiserId() = advertiserId
    fun getDataCampaignId() = dataCampaignId
    fun getDataUnionSite() = dataUnionSite
    fun getDataCallbackParam() = dataCallbackParam
    fun getDataCid() = dataCid
    fun getGaid() = gaid
    fun getReportIp() = reportIp
    fun getUa() = ua

    companion object {
        /**
         * Built with the no-argument constructor, so every field is null: its getters all return
         * null and isNatural returns true.
         */
        private val EMPTY = AscribeData()

        /** The one shared "no data" value. */
        @JvmStatic
        fun empty() = EMPTY
    }
}
