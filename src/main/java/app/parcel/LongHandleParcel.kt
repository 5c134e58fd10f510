/*
 * Carries one Long handle through a Parcel as a Deeplink. It writes and reads exactly one 8-byte
 * long, in that order.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongHandleParcel(val handle: Long) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The reader must call readLong once, since a different read width would misplace every
        // following field.
        out.writeLong(handle)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongHandleParcel> = LongHandleParcelCreator()
    }

    class LongHandleParcelCreator : Parcelable.Creator<LongHandleParcel> {
        /**
         * A handle of 0 or a negative value comes back unchanged, because no check is made on it.
         */
        override fun createFromParcel(parcel: Parcel): LongHandleParcel = LongHandleParcel(
            handle = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<LongHandleParcel?> = arrayOfNulls(size)
    }
}
