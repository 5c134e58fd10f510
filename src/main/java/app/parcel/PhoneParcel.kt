/*
 * Sends a phone string through a Parcel. writeToParcel writes it with writeString, and
 * PhoneCreator reads it back in the same order to rebuild the object.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PhoneParcel(val phone: String) : Deeplink {

    object PhoneCreator : Parcelable.Creator<PhoneParcel> {

        override fun createFromParcel(parcel: Parcel): PhoneParcel {
            // The !! throws NullPointerException if the parcel holds a null string at this
            // position.
            return PhoneParcel(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<PhoneParcel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(phone)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhoneParcel> = PhoneCreator
    }
}
