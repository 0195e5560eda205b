/*
 * Holds the parsed attribution reply; its getters shield callers from a missing uuid or type.
 */
package model

import com.google.gson.annotations.SerializedName

/** The attribution server's answer: the user's uuid, the matched id type and the attribution data. */
class AscribeResponse {
    @SerializedName("uuid") private var uuid: String? = null
    @SerializedName("type") private var type: String? = null
    @SerializedName("data") private var data: AscribeData? = null

    /**
     * An absent uuid or type reads as an empty string, while data keeps its null so callers can
     * test for it.
     */
    fun getUuid(): String = uuid ?: ""
    fun getType(): String = type ?: ""
    fun getData(): AscribeData? = data
}
