/*
 * Carries a required phone string and an optional note through an Android Parcel as a Deeplink,
 * phone first.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PhoneNote(
    val phone: String,
    val note: String?
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(phone)
        out.writeString(note)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhoneNote> = PhoneNoteCreator()
    }

    class PhoneNoteCreator : Parcelable.Creator<PhoneNote> {

        override fun createFromParcel(parcel: Parcel): PhoneNote {
            // The phone read is asserted non-null and throws on a null entry, while a null note
            // passes straight through.
            return PhoneNote(
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PhoneNote?> {
            return arrayOfNulls(size)
        }
    }
}
