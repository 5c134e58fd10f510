/*
 * Carries one property id string through a Parcel as a Deeplink, written and read as a single
 * string.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PropertyIdParcel(val propertyId: String) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The declared type is non-null, so normal use never writes a null string here.
        out.writeString(propertyId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PropertyIdParcel> = PropertyIdParcelCreator()
    }

    class PropertyIdParcelCreator : Parcelable.Creator<PropertyIdParcel> {
        override fun createFromParcel(parcel: Parcel): PropertyIdParcel = PropertyIdParcel(
            propertyId = parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<PropertyIdParcel?> = arrayOfNulls(size)
    }
}
