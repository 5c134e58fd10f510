/*
 * Carries a property id, a primary id and a list of long ids through a Parcel as a Deeplink. The
 * layout is a string, a long, an int count, then that many longs, and writer and reader must keep
 * this order.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PropertyListParcel(
    val propertyId: String,
    val primaryId: Long,
    val initialIds: List<Long>
) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(propertyId)
        out.writeLong(primaryId)
        // Writing the count first lets the reader size the list: three ids write 3 followed by
        // three longs.
        out.writeInt(initialIds.size)
        initialIds.forEach { out.writeLong(it) }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PropertyListParcel> = PropertyListParcelCreator()
    }

    class PropertyListParcelCreator : Parcelable.Creator<PropertyListParcel> {
        override fun createFromParcel(parcel: Parcel): PropertyListParcel = PropertyListParcel(
            propertyId = parcel.readString()!!,
            primaryId = parcel.readLong(),
            initialIds = List(parcel.readInt()) { parcel.readLong() }
        )

        override fun newArray(size: Int): Array<PropertyListParcel?> = arrayOfNulls(size)
    }
}
