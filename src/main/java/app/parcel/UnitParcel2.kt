/*
 * A payload-free parcel type. writeToParcel writes a single int, and UnitCreator reads and drops
 * that int before building a new UnitParcel2.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class UnitParcel2 : Deeplink {

    object UnitCreator : Parcelable.Creator<UnitParcel2> {

        override fun createFromParcel(parcel: Parcel): UnitParcel2 {
            // Consuming the int keeps reads aligned with the write, so a value parcelled after
            // this one is still read from the right place.
            parcel.readInt()
            return UnitParcel2()
        }

        override fun newArray(size: Int): Array<UnitParcel2?> {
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
        val CREATOR: Parcelable.Creator<UnitParcel2> = UnitCreator
    }
}
