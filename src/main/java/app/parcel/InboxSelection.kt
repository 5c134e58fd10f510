/*
 * Carries an owner id and a list of contact ids through an Android Parcel as a Deeplink, encoding
 * the list as a count followed by that many longs.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class InboxSelection(
    val ownerId: Long,
    val inboxContactIds: List<Long>
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(ownerId)
        // The count comes first so the reader knows how many longs to take; for an empty list only
        // a zero follows the owner id.
        out.writeInt(inboxContactIds.size)
        for (id in inboxContactIds)
            out.writeLong(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InboxSelection> = InboxSelectionCreator()
    }

    class InboxSelectionCreator : Parcelable.Creator<InboxSelection> {

        override fun createFromParcel(parcel: Parcel): InboxSelection {
            val ownerId = parcel.readLong()
            val size = parcel.readInt()
            // The list is presized to the count read; with a count of 3, the loop reads three more
            // longs after the owner id and count.
            val inboxContactIds: MutableList<Long> = ArrayList(size)
            for (x in 0 until size)
                inboxContactIds.add(parcel.readLong())
            return InboxSelection(
                ownerId,
                inboxContactIds
            )
        }

        override fun newArray(size: Int): Array<InboxSelection?> {
            return arrayOfNulls(size)
        }
    }
}
