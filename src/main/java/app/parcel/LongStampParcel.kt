/*
 * Packs one Long into a Parcel. writeToParcel writes value, and LongStampCreator restores it with
 * a single readLong, so a value of 1000 comes back as 1000.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongStampParcel(val value: Long) : Deeplink {

    object LongStampCreator : Parcelable.Creator<LongStampParcel> {

        override fun createFromParcel(parcel: Parcel): LongStampParcel {
            // Exactly one long is consumed here, matching the single writeLong in writeToParcel.
            return LongStampParcel(parcel.readLong())
        }

        override fun newArray(size: Int): Array<LongStampParcel?> {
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
        val CREATOR: Parcelable.Creator<LongStampParcel> = LongStampCreator
    }
}
