/*
 * A Deeplink with no fields that writes and reads one placeholder int. Only the type of the
 * instance matters to whoever receives it.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class UnitMarkerParcel : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Writing one int keeps this entry the same size that createFromParcel reads.
        out.writeInt(1)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnitMarkerParcel> = UnitMarkerParcelCreator()
    }

    class UnitMarkerParcelCreator : Parcelable.Creator<UnitMarkerParcel> {
        override fun createFromParcel(parcel: Parcel): UnitMarkerParcel = UnitMarkerParcel().also {
            // The read moves past the placeholder without using its value, which keeps later data
            // in an enclosing parcel aligned.
            parcel.readInt() // should be 1
        }

        override fun newArray(size: Int): Array<UnitMarkerParcel?> = arrayOfNulls(size)
    }
}
