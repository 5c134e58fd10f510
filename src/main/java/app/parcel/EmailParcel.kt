/*
 * Carries one email string through a Parcel as a Deeplink. The writer and the CREATOR's reader
 * must handle the same single string.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class EmailParcel(val email: String) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(email)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmailParcel> = EmailParcelCreator()
    }

    class EmailParcelCreator : Parcelable.Creator<EmailParcel> {
        override fun createFromParcel(parcel: Parcel): EmailParcel = EmailParcel(
            email = parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<EmailParcel?> = arrayOfNulls(size)
    }
}
