/*
 * Carries a property id, a primary id, a list of long ids and a selected flag through a Parcel as
 * a Deeplink. The writer and reader use a fixed order, with the list stored as a count followed by
 * its elements. It holds one more int than PropertyListParcel, so the two layouts cannot read each
 * other's data.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PropertyListFlagParcel(
    val propertyId: String,
    val primaryId: Long,
    val initialIds: List<Long>,
    val selected: Boolean = false
) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(propertyId)
        out.writeLong(primaryId)
        // The size goes first so the reader knows how many longs follow: ids [4, 9] write 2, then
        // 4, then 9, and an empty list writes only 0.
        out.writeInt(initialIds.size)
        initialIds.forEach { out.writeLong(it) }
        // The Boolean is stored as an int, 1 for true and 0 for false, after the list.
        out.writeInt(if (selected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PropertyListFlagParcel> = PropertyListFlagParcelCreator()
    }

    class PropertyListFlagParcelCreator : Parcelable.Creator<PropertyListFlagParcel> {
        override fun createFromParcel(parcel: Parcel): PropertyListFlagParcel = PropertyListFlagParcel(
            propertyId = parcel.readString()!!,
            primaryId = parcel.readLong(),
            initialIds = List(parcel.readInt()) { parcel.readLong() },
            selected = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<PropertyListFlagParcel?> = arrayOfNulls(size)
    }
}
