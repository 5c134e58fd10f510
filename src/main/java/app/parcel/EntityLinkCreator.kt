/*
 * Rebuilds an EntityLink by reading three longs, the title, a presence flag and then a count
 * followed by that many URIs, the same order writeToParcel uses.
 */
package app.parcel

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

internal class EntityLinkCreator : Parcelable.Creator<EntityLink> {
    override fun createFromParcel(source: Parcel): EntityLink {
        val primaryId = source.readLong()
        val secondaryId = source.readLong()
        val tertiaryId = source.readLong()
        val title = source.readString()
        val isAttachmentsNotEmpty = source.readInt() != 0
        // mapNotNull drops entries read back as null, so the list may be shorter than the written
        // count.
        val attachments = if (isAttachmentsNotEmpty) {
            val attachmentsSize = source.readInt()
            (0..<attachmentsSize).mapNotNull { source.readParcelable<Uri>(EntityLink::class.java.classLoader) }
        } else {
            null
        }

        return EntityLink(
            primaryId,
            secondaryId,
            tertiaryId,
            title,
            attachments = attachments
        )
    }

    override fun newArray(size: Int): Array<EntityLink?> {
        return arrayOfNulls(size)
    }
}
