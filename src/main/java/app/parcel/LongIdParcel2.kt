/*
 * Serialises one Long. writeToParcel writes value, and LongIdCreator reads it back at the same
 * position, so writing 42 yields LongIdParcel2(42).
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongIdParcel2(val value: Long) : Deeplink {

    object LongIdCreator : Parcelable.Creator<LongIdParcel2> {

        override fun createFromParcel(parcel: Parcel): LongIdParcel2 {
            // Reads exactly one long, matching the single writeLong in writeToParcel.
            return LongIdParcel2(parcel.readLong())
        }

        override fun newArray(size: Int): Array<LongIdParcel2?> {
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
        val CREATOR: Parcelable.Creator<LongIdParcel2> = LongIdCreator
    }
}
