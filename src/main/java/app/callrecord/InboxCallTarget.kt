/*
 * Deeplink that points at one inbox by id. writeToParcel writes the id as a single long, and
 * CREATOR reads exactly that long back, so both sides must keep this one-field layout.
 */
package app.callrecord

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class InboxCallTarget(val inboxId: Long) : Deeplink {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(inboxId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InboxCallTarget> = object : Parcelable.Creator<InboxCallTarget> {
            override fun createFromParcel(parcel: Parcel): InboxCallTarget = InboxCallTarget(parcel.readLong())
            override fun newArray(size: Int): Array<InboxCallTarget?> = arrayOfNulls(size)
        }
    }
}
