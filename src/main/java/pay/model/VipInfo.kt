/*
 * Holds VIP status fields (an id, a VIP flag kept as a string, and an expiry in milliseconds) that
 * Gson fills and a Parcel can carry.
 */
package pay.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class VipInfo() : Parcelable {

    @SerializedName("asuId")
    var asuId: String? = null

    @SerializedName("isVip")
    var isVip: String? = null

    @SerializedName("expiresDateMs")
    var expiresDateMs: Long? = null

    constructor(parcel: Parcel) : this() {
        asuId = parcel.readString()
        isVip = parcel.readString()
        // writeValue and readValue keep a null expiry apart from any number, and the as? cast
        // gives null for anything that is not a Long.
        expiresDateMs = parcel.readValue(Long::class.java.classLoader) as? Long
    }

    /**
     * Checks only that both fields are present. For example, isVip "0" with expiresDateMs 1 still
     * returns true, because neither the flag's value nor the current time is compared.
     */
    fun isVipActive(): Boolean = isVip != null && expiresDateMs != null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(asuId)
        parcel.writeString(isVip)
        parcel.writeValue(expiresDateMs)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<VipInfo> {
        override fun createFromParcel(parcel: Parcel): VipInfo = VipInfo(parcel)
        override fun newArray(size: Int): Array<VipInfo?> = arrayOfNulls(size)
    }
}
