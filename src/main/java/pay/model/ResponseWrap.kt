/*
 * Wraps a server reply: an integer code, a message and an optional list of PayPage entries. Gson
 * fills it, and it can be written to and read from a Parcel.
 */
package pay.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ResponseWrap() : Parcelable {

    @SerializedName("code")
    var code: Int = 0

    @SerializedName("msg")
    var msg: String = ""

    @SerializedName("data")
    var data: List<PayPage>? = null

    fun getMessage(): String = msg

    constructor(parcel: Parcel) : this() {
        code = parcel.readInt()
        // If a null string was written, toString turns it into the text "null", so msg never ends
        // up null after a read.
        msg = parcel.readString().toString()
        data = parcel.createTypedArrayList(PayPage)
    }

    /**
     * Returns true for any non-null list, including an empty one.
     */
    fun hasData(): Boolean = data != null

    override fun toString(): String =
        "ResponseWrap(code=$code, message='$msg', data=$data)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(msg)
        parcel.writeTypedList(data)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ResponseWrap> {
        override fun createFromParcel(parcel: Parcel): ResponseWrap = ResponseWrap(parcel)
        override fun newArray(size: Int): Array<ResponseWrap?> = arrayOfNulls(size)
    }
}
