package app.di6

import android.os.Parcel
import android.os.Parcelable
import app.analytics.EntityKind

class ContactRequest(
    val id: Long = -1,
    val phone: String = "",
    val phoneId: Long = -1,
    val email: String = "",
    val emailId: Long = -1,
    val phoneVerified: Boolean = false,
    val emailVerified: Boolean = false,
    val source: EntityKind? = null,
    /** The client form is shown without its edit fields. */
    val readOnly: Boolean = false,
    /** A created client is posted on the EventBus for the screen that asked for it. */
    val notifyCreated: Boolean = false,
    /** An inbox contact that a new client starts with; -1 for none. */
    val inboxContactId: Long = -1,
    /** An organization that a new client starts with; -1 for none. */
    val organizationId: Long = -1,
) : Parcelable {
    /** The client's id; -1 while a new client is being created. */
    val clientId: Long get() = id


    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(phone)
        parcel.writeLong(phoneId)
        parcel.writeString(email)
        parcel.writeLong(emailId)
        // Booleans are written as 1 or 0.
        parcel.writeInt(if (phoneVerified) 1 else 0)
        parcel.writeInt(if (emailVerified) 1 else 0)
        // 将 source 写入 Parcel
        if (source == null) {
            // This 0/1 flag lets a null source be written without writing a string.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The source is stored by name, so valueOf in createFromParcel throws on a name that
            // matches no EntityKind constant.
            parcel.writeString(source.name)
        }
        parcel.writeInt(if (readOnly) 1 else 0)
        parcel.writeInt(if (notifyCreated) 1 else 0)
        parcel.writeLong(inboxContactId)
        parcel.writeLong(organizationId)
    }

    companion object CREATOR : Parcelable.Creator<ContactRequest> {
        /**
         * Reads must follow the order of writeToParcel exactly, or every later field is read
         * wrongly.
         */
        override fun createFromParcel(parcel: Parcel): ContactRequest {
            return ContactRequest(
                id = parcel.readLong(),
                phone = parcel.readString()!!,
                phoneId = parcel.readLong(),
                email = parcel.readString()!!,
                emailId = parcel.readLong(),
                phoneVerified = parcel.readInt() != 0,
                emailVerified = parcel.readInt() != 0,
                source = if (parcel.readInt() == 0) null else EntityKind.valueOf(parcel.readString()!!),
                readOnly = parcel.readInt() != 0,
                notifyCreated = parcel.readInt() != 0,
                inboxContactId = parcel.readLong(),
                organizationId = parcel.readLong(),
            )
        }

        override fun newArray(size: Int): Array<ContactRequest?> = arrayOfNulls(size)
    }
}
