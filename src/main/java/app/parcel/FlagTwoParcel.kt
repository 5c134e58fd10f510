/*
 * A data-free parcel type. writeToParcel writes a single int, and FlagTwoCreator consumes exactly
 * that int before returning a new FlagTwoParcel.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class FlagTwoParcel : Deeplink {

    object FlagTwoCreator : Parcelable.Creator<FlagTwoParcel> {

        override fun createFromParcel(parcel: Parcel): FlagTwoParcel {
            // Skipping this read would leave four bytes unread, so the next value taken from the
            // same parcel would be misplaced.
            parcel.readInt()
            return FlagTwoParcel()
        }

        override fun newArray(size: Int): Array<FlagTwoParcel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // No fields; a single marker int is written
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlagTwoParcel> = FlagTwoCreator
    }
}
