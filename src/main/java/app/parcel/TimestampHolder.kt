/*
 * Wraps a single Long timestamp as a Deeplink whose Parcel form is exactly one long.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class TimestampHolder(val timestamp: Long) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(timestamp)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimestampHolder> = TimestampHolderCreator()
    }

    class TimestampHolderCreator : Parcelable.Creator<TimestampHolder> {

        override fun createFromParcel(parcel: Parcel): TimestampHolder {
            // The value is taken as written with no range check, so a zero or negative timestamp
            // round-trips unchanged.
            return TimestampHolder(parcel.readLong())
        }

        override fun newArray(size: Int): Array<TimestampHolder?> {
            return arrayOfNulls(size)
        }
    }
}
