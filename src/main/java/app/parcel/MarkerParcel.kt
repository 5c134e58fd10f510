/*
 * Parcels with no payload. writeToParcel writes the int 1, and MarkerCreator reads one int and
 * ignores its value before returning a new MarkerParcel.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class MarkerParcel : Deeplink {

    object MarkerCreator : Parcelable.Creator<MarkerParcel> {

        override fun createFromParcel(parcel: Parcel): MarkerParcel {
            // The write and this read must stay in step, or following data in the same parcel
            // would be read from the wrong offset.
            parcel.readInt()
            return MarkerParcel()
        }

        override fun newArray(size: Int): Array<MarkerParcel?> {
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
        val CREATOR: Parcelable.Creator<MarkerParcel> = MarkerCreator
    }
}
