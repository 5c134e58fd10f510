/*
 * Carries an optional ContactKind through an Android Parcel as a Deeplink. An int presence marker
 * goes before the enum name, so a null type survives the round trip.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.main2.BaseMainFragment.ContactKind
import app.navigation.Deeplink

class OptionalTypeHolder(
    val type: ContactKind? = null
) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (type == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeString(type.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OptionalTypeHolder> = OptionalTypeHolderCreator()
    }

    class OptionalTypeHolderCreator : Parcelable.Creator<OptionalTypeHolder> {

        override fun createFromParcel(parcel: Parcel): OptionalTypeHolder {
            val present = parcel.readInt()
            // A 0 marker reads nothing further, matching the null branch of writeToParcel; any
            // other marker leads to reading a name, which valueOf turns back into a constant or
            // rejects by throwing.
            val type = if (present == 0) null else ContactKind.valueOf(parcel.readString()!!)
            return OptionalTypeHolder(type)
        }

        override fun newArray(size: Int): Array<OptionalTypeHolder?> {
            return arrayOfNulls(size)
        }
    }
}
