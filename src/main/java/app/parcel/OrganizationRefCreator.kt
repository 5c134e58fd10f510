/*
 * Rebuilds an OrganizationRef from the one long its writeToParcel stores.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable

internal class OrganizationRefCreator : Parcelable.Creator<OrganizationRef> {
    override fun createFromParcel(source: Parcel) = OrganizationRef(
        source.readLong(),
    )

    override fun newArray(size: Int) = arrayOfNulls<OrganizationRef>(size)
}
