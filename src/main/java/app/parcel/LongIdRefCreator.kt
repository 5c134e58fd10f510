/*
 * Rebuilds a LongIdRef from the one long its writeToParcel stores.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable

internal class LongIdRefCreator : Parcelable.Creator<LongIdRef> {
    override fun createFromParcel(source: Parcel) = LongIdRef(
        source.readLong()
    )

    override fun newArray(size: Int) = arrayOfNulls<LongIdRef>(size)
}
