/*
 * A Deeplink with no fields, whose parcel form is a single placeholder int. It works as a flag
 * whose type alone carries the meaning.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class FlagMarkerParcel : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // One int is written so the parcel entry has a body that createFromParcel can read back.
        out.writeInt(1)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlagMarkerParcel> = FlagMarkerParcelCreator()
    }

    class FlagMarkerParcelCreator : Parcelable.Creator<FlagMarkerParcel> {
        override fun createFromParcel(parcel: Parcel): FlagMarkerParcel = FlagMarkerParcel().also {
            // The value is read and thrown away only to move past it, so any data after it in an
            // enclosing parcel stays aligned.
            parcel.readInt() // Should be 1
        }

        override fun newArray(size: Int): Array<FlagMarkerParcel?> = arrayOfNulls(size)
    }
}
