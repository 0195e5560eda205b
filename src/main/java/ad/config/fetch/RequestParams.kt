/*
 * Holds the query fields for the ad configuration request. Each private property carries a Gson
 * @SerializedName that fixes its JSON key, so chaId is written as "cha_id" and osVersion as
 * "os_version". Values change only through the setters, each of which stores its argument as
 * given.
 */
package ad.config.fetch

import com.google.gson.annotations.SerializedName

class RequestParams {
    /**
     * Stays "0" unless setDebug is called; the fetcher passes "1" when the debug config is on.
     */
    @SerializedName("debug") private var debug: String = "0"
    @SerializedName("pid") private var pid: String = ""
    @SerializedName("appid") private var appid: String = ""
    @SerializedName("cha_id") private var chaId: String = ""
    /**
     * Both start as "default", but the fetcher sets each one. buyAct then holds whatever the
     * source returns.
     */
    @SerializedName("buy_id") private var buyId: String = "default"
    @SerializedName("buy_act") private var buyAct: String = "default"
    @SerializedName("lsn") private var lsn: String = ""
    @SerializedName("imei") private var imei: String = ""
    @SerializedName("oaid") private var oaid: String = ""
    @SerializedName("brand") private var brand: String = ""
    @SerializedName("os") private var os: String = ""
    @SerializedName("os_version") private var osVersion: String = ""
    @SerializedName("sid") private var sid: String = ""
    /**
     * This key keeps camel case, unlike the snake-case keys above.
     */
    @SerializedName("isNewUser") private var isNewUser: String = ""

    fun setDebug(value: String) {
        debug = value
    }

    fun setPid(value: String) {
        pid = value
    }

    fun setAppid(value: String) {
        appid = value
    }

    fun setChaId(value: String) {
        chaId = value
    }

    fun setBuyId(value: String) {
        buyId = value
    }

    fun setBuyAct(value: String) {
        buyAct = value
    }

    fun setLsn(value: String) {
        lsn = value
    }

    fun setImei(value: String) {
        imei = value
    }

    fun setOaid(value: String) {
        oaid = value
    }

    fun setBrand(value: String) {
        brand = value
    }

    fun setOs(value: String) {
        os = value
    }

    fun setOsVersion(value: String) {
        osVersion = value
    }

    fun setSid(value: String) {
        sid = value
    }

    fun setIsNewUser(value: String) {
        isNewUser = value
    }
}
