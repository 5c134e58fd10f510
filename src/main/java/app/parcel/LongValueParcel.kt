/*
 * Carries one Long value through a Parcel as a Deeplink. The writer and the creator mirror each
 * other over one long field.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongValueParcel(val value: Long) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The layout is a single 8-byte long, and adding a field here means adding the same read,
        // in the same place, to the creator.
        out.writeLong(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongValueParcel> = LongValueParcelCreator()
    }

    class LongValueParcelCreator : Parcelable.Creator<LongValueParcel> {
        /**
         * The value is restored exactly as written, with no validation.
         */
        override fun createFromParcel(parcel: Parcel): LongValueParcel = LongValueParcel(
            value = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<LongValueParcel?> = arrayOfNulls(size)
    }
}
