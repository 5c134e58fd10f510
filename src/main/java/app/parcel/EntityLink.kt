/*
 * Deep-link target with three ids, an optional title and optional URIs, written to a Parcel in the
 * exact order in which EntityLinkCreator reads them back.
 */
package app.parcel

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class EntityLink(
    val primaryId: Long,
    val secondaryId: Long = -1,
    val tertiaryId: Long = -1,
    val title: String? = null,
    val attachments: List<Uri>? = null,
) : Deeplink, Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(primaryId)
        dest.writeLong(secondaryId)
        dest.writeLong(tertiaryId)
        dest.writeString(title)
        // A 0 or 1 flag comes before the list, so null and an empty list stay distinct after
        // reading.
        if (attachments == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(attachments.size)
            attachments.forEach { dest.writeParcelable(it, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EntityLink> = EntityLinkCreator()
    }
}
