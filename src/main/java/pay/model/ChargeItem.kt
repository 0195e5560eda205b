/*
 * Holds one charge option that Gson fills from the JSON keys named on each field, and lets it pass
 * through an Android Parcel. Every field is a nullable string except payMethod, which is a string
 * list. The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package pay.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ChargeItem() : Parcelable {

    @SerializedName("chargeId")
    var chargeId: String? = null

    @SerializedName("goodName")
    var goodName: String? = null

    @SerializedName("price")
    var price: String? = null

    @SerializedName("priceStr")
    var priceStr: String? = null

    @SerializedName("cycle")
    var cycle: String? = null

    @SerializedName("isCheap")
    var isCheap: String? = null

    @SerializedName("payMethod")
    var payMethod: List<String>? = null

    @SerializedName("cheapDecr")
    var cheapDecr: String? = null

    /**
     * The read order here must match writeToParcel line for line, because swapping two reads would
     * silently put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        chargeId = parcel.readString()
        goodName = parcel.readString()
        price = parcel.readString()
        priceStr = parcel.readString()
        cycle = parcel.readString()
        isCheap = parcel.readString()
        // A payMethod list written as null comes back as null here, not as an empty list.
        payMethod = parcel.createStringArrayList()
        cheapDecr = parcel.readString()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(chargeId)
        parcel.writeString(goodName)
        parcel.writeString(price)
        parcel.writeString(priceStr)
        parcel.writeString(cycle)
        parcel.writeString(isCheap)
        parcel.writeStringList(payMethod)
        parcel.writeString(cheapDecr)
    }

    /**
     * The Android framework looks for a creator named CREATOR, and PayPage uses this one to
     * rebuild its nested lists.
     */
    companion object CREATOR : Parcelable.Creator<ChargeItem> {
        override fun createFromParcel(parcel: Parcel): ChargeItem = ChargeItem(parcel)
        override fun newArray(size: Int): Array<ChargeItem?> = arrayOfNulls(size)
    }
}
