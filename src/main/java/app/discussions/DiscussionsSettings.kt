package app.discussions

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

/**
 * Deeplink of the settings icon of the chats list. Has no fields; the type alone carries the
 * meaning. No navigator is registered for it yet, so opening it does nothing.
 */
class DiscussionsSettings : Deeplink {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Writes one placeholder int that the creator reads and discards.
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscussionsSettings> = DiscussionsSettingsCreator()
    }

    class DiscussionsSettingsCreator : Parcelable.Creator<DiscussionsSettings> {
        override fun createFromParcel(parcel: Parcel): DiscussionsSettings = DiscussionsSettings().also {
            parcel.readInt()
        }

        override fun newArray(size: Int): Array<DiscussionsSettings?> = arrayOfNulls(size)
    }
}
