/*
 * Round-trips a single Long through a Parcel. writeToParcel writes value, and LongKeyCreator
 * rebuilds the object from one readLong, so 7 written gives 7 back.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongKeyParcel2(val value: Long) : Deeplink {

    object LongKeyCreator : Parcelable.Creator<LongKeyParcel2> {

        override fun createFromParcel(parcel: Parcel): LongKeyParcel2 {
            // The read order must mirror writeToParcel, which writes only value.
            return LongKeyParcel2(parcel.readLong())
        }

        override fun newArray(size: Int): Array<LongKeyParcel2?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongKeyParcel2> = LongKeyCreator
    }
}
