/*
 * Carries four Long bounds (start, end, limit, offset) through a Parcel, each defaulting to -1.
 */
package cursor

import android.os.Parcel
import android.os.Parcelable

class CursorBounds(val start: Long = -1L, val end: Long = -1L, val limit: Long = -1L, val offset: Long = -1L) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Field order here must match the read order in createFromParcel, since the parcel holds the
     * longs without names.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(start)
        out.writeLong(end)
        out.writeLong(limit)
        out.writeLong(offset)
    }

    companion object CursorBoundsCreator : Parcelable.Creator<CursorBounds> {

        override fun createFromParcel(parcel: Parcel): CursorBounds =
            CursorBounds(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong())

        override fun newArray(size: Int): Array<CursorBounds?> = arrayOfNulls(size)

        @JvmField
        val CREATOR: Parcelable.Creator<CursorBounds> = this
    }
}
