/*
 * Carries one Long key through a Parcel as a Deeplink. The writer and the creator agree on a
 * single long field.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongKeyParcel(val key: Long) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Exactly one long is written, and the creator reads one long back, so the layout has no
        // header or version.
        out.writeLong(key)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongKeyParcel> = LongKeyParcelCreator()
    }

    class LongKeyParcelCreator : Parcelable.Creator<LongKeyParcel> {
        /**
         * No range or validity check is made, so any stored value becomes the key.
         */
        override fun createFromParcel(parcel: Parcel): LongKeyParcel = LongKeyParcel(
            key = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<LongKeyParcel?> = arrayOfNulls(size)
    }
}
