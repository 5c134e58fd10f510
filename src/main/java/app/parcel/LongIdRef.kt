/*
 * Wraps one long id as a deep-link target, parcelled as a single long that LongIdRefCreator reads
 * back.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongIdRef(
    val id: Long,
) : Deeplink, Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LongIdRef> = LongIdRefCreator()
    }
}
