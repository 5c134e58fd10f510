/*
 * A Deeplink that holds no data; its Parcel form is a single int written as 1.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class MarkerFlagC() : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The creator reads and discards this int, so writing and reading advance the parcel by
        // the same amount.
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarkerFlagC> = MarkerFlagCCreator()
    }

    class MarkerFlagCCreator : Parcelable.Creator<MarkerFlagC> {

        override fun createFromParcel(parcel: Parcel): MarkerFlagC {
            parcel.readInt() // read flag
            return MarkerFlagC()
        }

        override fun newArray(size: Int): Array<MarkerFlagC?> {
            return arrayOfNulls(size)
        }
    }
}
