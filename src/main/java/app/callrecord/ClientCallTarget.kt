/*
 * Deeplink that points at one client by id. The id is its only state; writeToParcel stores it as a
 * single long, and CREATOR reads that long back to rebuild the target.
 */
package app.callrecord

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class ClientCallTarget(val clientId: Long) : Deeplink {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(clientId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClientCallTarget> = object : Parcelable.Creator<ClientCallTarget> {
            override fun createFromParcel(parcel: Parcel): ClientCallTarget = ClientCallTarget(parcel.readLong())
            override fun newArray(size: Int): Array<ClientCallTarget?> = arrayOfNulls(size)
        }
    }
}
