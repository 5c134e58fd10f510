/*
 * Packs a contact source kind, phone, email, a start and end time, an archived flag and an
 * organization id into an Android Parcel as a Deeplink. writeToParcel and the nested creator walk
 * the same seven fields in the same order, so adding or reordering a field means changing both
 * together.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.analytics.EntityKind
import app.navigation.Deeplink

class ContactMessage(
    val source: EntityKind,
    val phone: String = "",
    val email: String = "",
    val startTime: Long = -1,
    val endTime: Long = -1,
    val archived: Boolean = false,
    /** An organization that the new client starts in; -1 for none. */
    val organizationId: Long = -1,
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The enum is stored by its constant name, so the reader's valueOf throws if the name no
        // longer matches an EntityKind constant.
        out.writeString(source.name)
        out.writeString(phone)
        out.writeString(email)
        out.writeLong(startTime)
        out.writeLong(endTime)
        // Booleans go out as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(if (archived) 1 else 0)
        out.writeLong(organizationId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContactMessage> = ContactMessageCreator()
    }

    class ContactMessageCreator : Parcelable.Creator<ContactMessage> {

        override fun createFromParcel(parcel: Parcel): ContactMessage {
            return ContactMessage(
                EntityKind.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readLong(),
            )
        }

        override fun newArray(size: Int): Array<ContactMessage?> {
            return arrayOfNulls(size)
        }
    }
}
