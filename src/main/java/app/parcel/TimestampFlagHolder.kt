/*
 * Pairs a Long timestamp with an enabled flag and sends them through an Android Parcel as a
 * Deeplink.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class TimestampFlagHolder(
    val timestamp: Long,
    val enabled: Boolean
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(timestamp)
        out.writeInt(if (enabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimestampFlagHolder> = TimestampFlagHolderCreator()
    }

    class TimestampFlagHolderCreator : Parcelable.Creator<TimestampFlagHolder> {

        override fun createFromParcel(parcel: Parcel): TimestampFlagHolder {
            // Reads the long before the int, mirroring writeToParcel; the flag is true for any
            // nonzero value, so the written 1 comes back as true.
            return TimestampFlagHolder(parcel.readLong(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<TimestampFlagHolder?> {
            return arrayOfNulls(size)
        }
    }
}
