/*
 * Sends a ListType direction and an active flag through an Android Parcel as a Deeplink, with the
 * enum written by name and the flag as an int.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.analytics.ListType
import app.navigation.Deeplink

class DirectedFlag(
    val direction: ListType,
    val active: Boolean = false
) : Deeplink {
        
    override fun describeContents(): Int {
        return 0
    }
                        
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(direction.name)
        out.writeInt(if (active) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DirectedFlag> = DirectedFlagCreator()
    }

    class DirectedFlagCreator : Parcelable.Creator<DirectedFlag> {

        override fun createFromParcel(parcel: Parcel): DirectedFlag {
            // Reads in write order; the name goes through ListType.valueOf, which throws for an
            // unknown name, and a null name fails the assertion first.
            return DirectedFlag(
                ListType.valueOf(parcel.readString()!!),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<DirectedFlag?> {
            return arrayOfNulls(size)
        }
    }
}
