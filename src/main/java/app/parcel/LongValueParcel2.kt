/*
 * Holds one Long for parcelling. writeToParcel writes value, and LongValueCreator reads it back
 * with readLong, so -5 written gives LongValueParcel2(-5).
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongValueParcel2(val value: Long) : Deeplink {

    object LongValueCreator : Parcelable.Creator<LongValueParcel2> {

        override fun createFromParcel(parcel: Parcel): LongValueParcel2 {
            // Reads only the one long that writeToParcel wrote, which leaves the cursor right
            // after it.
            return LongValueParcel2(parcel.readLong())
        }

        override fun newArray(size: Int): Array<LongValueParcel2?> {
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
        val CREATOR: Parcelable.Creator<LongValueParcel2> = LongValueCreator
    }
}
