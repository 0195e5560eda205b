/*
 * gson fills the fields from the JSON. A missing code stays -1, so a reply without a code is never
 * a success.
 */
package api

import com.google.gson.annotations.SerializedName

/** The pay API's envelope: code 0 with data is a success. */
class ApiResponse<T> {
    @SerializedName("code") var code: Int = -1
    @SerializedName("msg") var msg: String? = null
    @SerializedName("data") var data: T? = null

    /**
     * {"code":0} without data is not a success.
     */
    fun isSuccess(): Boolean = code == 0 && data != null

    fun payload(): T? = data
}
