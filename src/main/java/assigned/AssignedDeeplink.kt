/*
 * Carries the entity id and AssignedType through a Parcel so the assigned screen can open from a
 * deeplink. The type travels as its enum name.
 */
package assigned

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class AssignedDeeplink(val id: Long, val type: AssignedType) : Deeplink {

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeLong(id)
        writeString(type.name)
    }

    companion object CREATOR : Parcelable.Creator<AssignedDeeplink> {
        override fun createFromParcel(parcel: Parcel): AssignedDeeplink {
            val id = parcel.readLong()
            // Reads must follow writeToParcel's order: id first, then the type name. A null or
            // unknown name throws here.
            val types = AssignedType.valueOf(value = parcel.readString()!!)
            return AssignedDeeplink(id, types)
        }
        override fun newArray(size: Int): Array<AssignedDeeplink?> = arrayOfNulls(size)
    }
}
