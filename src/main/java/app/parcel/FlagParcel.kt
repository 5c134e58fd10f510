/*
 * Carries no data through a Parcel. writeToParcel emits one int, and FlagCreator reads that int
 * back before building a new, empty FlagParcel.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class FlagParcel : Deeplink {

    object FlagCreator : Parcelable.Creator<FlagParcel> {

        override fun createFromParcel(parcel: Parcel): FlagParcel {
            // The value is discarded, but reading it keeps the parcel cursor aligned for anything
            // written after this object.
            parcel.readInt()
            return FlagParcel()
        }

        override fun newArray(size: Int): Array<FlagParcel?> {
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
        val CREATOR: Parcelable.Creator<FlagParcel> = FlagCreator
    }
}
