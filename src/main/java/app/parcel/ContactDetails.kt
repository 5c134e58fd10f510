/*
 * Carries a phone string and an email string across an Android Parcel as a Deeplink. writeToParcel
 * and the nested creator must use the same field order, phone then email.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class ContactDetails(
    val phone: String = "",
    val email: String = ""
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(phone)
        out.writeString(email)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContactDetails> = ContactDetailsCreator()
    }

    class ContactDetailsCreator : Parcelable.Creator<ContactDetails> {

        /**
         * Reads phone then email, matching writeToParcel; a null string in the parcel makes the
         * non-null assertion throw.
         */
        override fun createFromParcel(parcel: Parcel): ContactDetails {
            return ContactDetails(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ContactDetails?> {
            return arrayOfNulls(size)
        }
    }
}
