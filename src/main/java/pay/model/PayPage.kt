/*
 * Describes one pay page: its ids, its close-button and detain settings (all kept as strings) and
 * its list of ChargeItem entries. Gson fills the fields from matching JSON keys. Parcelable
 * support writes the ten strings and then the list, and each ChargeItem is nested through its own
 * writeToParcel and CREATOR.
 */
package pay.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class PayPage() : Parcelable {

    @SerializedName("payPageId")
    var payPageId: String? = null

    @SerializedName("payPageMethod")
    var payPageMethod: String? = null

    @SerializedName("closePosition")
    var closePosition: String? = null

    @SerializedName("closeOpacity")
    var closeOpacity: String? = null

    @SerializedName("closeAutoClick")
    var closeAutoClick: String? = null

    @SerializedName("closeDescr")
    var closeDescr: String? = null

    @SerializedName("detainOn")
    var detainOn: String? = null

    @SerializedName("detainRightOn")
    var detainRightOn: String? = null

    @SerializedName("detainAutoClick")
    var detainAutoClick: String? = null

    @SerializedName("detainDescr")
    var detainDescr: String? = null

    /**
     * Holds full ChargeItem objects read from the JSON key chargeIds.
     */
    @SerializedName("chargeIds")
    var chargeIds: List<ChargeItem>? = null

    /**
     * Reads the ten strings in the order writeToParcel writes them and the typed list last, so any
     * change to the order on one side shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        payPageId = parcel.readString()
        payPageMethod = parcel.readString()
        closePosition = parcel.readString()
        closeOpacity = parcel.readString()
        closeAutoClick = parcel.readString()
        closeDescr = parcel.readString()
        detainOn = parcel.readString()
        detainRightOn = parcel.readString()
        detainAutoClick = parcel.readString()
        detainDescr = parcel.readString()
        // Each element is rebuilt through ChargeItem's companion CREATOR, and a list written as
        // null reads back as null.
        chargeIds = parcel.createTypedArrayList(ChargeItem)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payPageId)
        parcel.writeString(payPageMethod)
        parcel.writeString(closePosition)
        parcel.writeString(closeOpacity)
        parcel.writeString(closeAutoClick)
        parcel.writeString(closeDescr)
        parcel.writeString(detainOn)
        parcel.writeString(detainRightOn)
        parcel.writeString(detainAutoClick)
        parcel.writeString(detainDescr)
        // Writes the element count, then each ChargeItem through its own writeToParcel.
        parcel.writeTypedList(chargeIds)
    }

    companion object CREATOR : Parcelable.Creator<PayPage> {
        override fun createFromParcel(parcel: Parcel): PayPage = PayPage(parcel)
        override fun newArray(size: Int): Array<PayPage?> = arrayOfNulls(size)
    }
}
