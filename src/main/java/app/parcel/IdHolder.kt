/*
 * Wraps a single Long id as a Deeplink, written to and read from an Android Parcel as one long.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class IdHolder(val id: Long) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IdHolder> = IdHolderCreator()
    }

    class IdHolderCreator : Parcelable.Creator<IdHolder> {

        override fun createFromParcel(parcel: Parcel): IdHolder {
            // Reading consumes exactly the one long that writeToParcel wrote, and no default or
            // validation is applied to the id.
            return IdHolder(parcel.readLong())
        }

        override fun newArray(size: Int): Array<IdHolder?> {
            return arrayOfNulls(size)
        }
    }
}
