/*
 * A Deeplink that carries no fields, whose parcel form is a single placeholder int. Any two
 * instances are alike, so the type itself is the message.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class SingletonMarkerParcel : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The placeholder gives the entry a body, and the creator must read it to keep the parcel
        // position right.
        out.writeInt(1)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SingletonMarkerParcel> = SingletonMarkerParcelCreator()
    }

    class SingletonMarkerParcelCreator : Parcelable.Creator<SingletonMarkerParcel> {
        override fun createFromParcel(parcel: Parcel): SingletonMarkerParcel = SingletonMarkerParcel().also {
            // The int is read only to move past it, and its value is not checked, so any stored
            // int is accepted.
            parcel.readInt() // Should be 1
        }

        override fun newArray(size: Int): Array<SingletonMarkerParcel?> = arrayOfNulls(size)
    }
}
