/*
 * Wraps an optional label string as a Deeplink sent through an Android Parcel.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LabelHolder(val label: String? = null) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Parcel encodes a null string with its own marker, so a null label is read back as null
        // instead of failing, and the creator does not assert on it.
        out.writeString(label)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LabelHolder> = LabelHolderCreator()
    }

    class LabelHolderCreator : Parcelable.Creator<LabelHolder> {

        override fun createFromParcel(parcel: Parcel): LabelHolder {
            return LabelHolder(parcel.readString())
        }

        override fun newArray(size: Int): Array<LabelHolder?> {
            return arrayOfNulls(size)
        }
    }
}
