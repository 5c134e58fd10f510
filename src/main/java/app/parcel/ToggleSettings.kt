/*
 * Carries two booleans, enabled and muted, both defaulting to false, through an Android Parcel as
 * a Deeplink, each encoded as an int 1 or 0.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class ToggleSettings(
    val enabled: Boolean = false,
    val muted: Boolean = false
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (enabled) 1 else 0)
        out.writeInt(if (muted) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleSettings> = ToggleSettingsCreator()
    }

    class ToggleSettingsCreator : Parcelable.Creator<ToggleSettings> {

        override fun createFromParcel(parcel: Parcel): ToggleSettings {
            // Both reads are positional and identical, so the first int is enabled and the second
            // is muted; swapping the write order would swap the settings with no error.
            return ToggleSettings(
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ToggleSettings?> {
            return arrayOfNulls(size)
        }
    }
}
