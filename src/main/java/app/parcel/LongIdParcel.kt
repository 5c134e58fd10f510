/*
 * Carries one Long id through a Parcel as a Deeplink, holding nothing but that value.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongIdParcel(val id: Long) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The long is written raw, so the matching creator below must read exactly one long to
        // rebuild it.
        out.writeLong(id)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongIdParcel> = LongIdParcelCreator()
    }

    class LongIdParcelCreator : Parcelable.Creator<LongIdParcel> {
        /**
         * Any long value is accepted on the way back, including 0 or a negative one.
         */
        override fun createFromParcel(parcel: Parcel): LongIdParcel = LongIdParcel(
            id = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<LongIdParcel?> = arrayOfNulls(size)
    }
}
