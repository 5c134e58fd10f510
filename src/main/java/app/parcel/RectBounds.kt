/*
 * Holds four Long edges, left, top, right and bottom, each defaulting to -1, and moves them
 * through an Android Parcel as a Deeplink.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class RectBounds(
    val left: Long = -1,
    val top: Long = -1,
    val right: Long = -1,
    val bottom: Long = -1
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The creator reads these edges by position in this order; because all four share one type,
     * swapping two writes would silently swap those edges on read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(left)
        out.writeLong(top)
        out.writeLong(right)
        out.writeLong(bottom)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RectBounds> = RectBoundsCreator()
    }

    class RectBoundsCreator : Parcelable.Creator<RectBounds> {

        override fun createFromParcel(parcel: Parcel): RectBounds {
            return RectBounds(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<RectBounds?> {
            return arrayOfNulls(size)
        }
    }
}
