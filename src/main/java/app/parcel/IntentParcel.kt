/*
 * Wraps an Android Intent as a Deeplink by nesting it in the parcel. The Intent writes itself and
 * is rebuilt with the class loader of this class.
 */
package app.parcel

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class IntentParcel(val intent: Intent) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeParcelable records the class name before the Intent's own data, and readParcelable
        // needs that name to find the creator.
        out.writeParcelable(intent, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentParcel> = IntentParcelCreator()
    }

    class IntentParcelCreator : Parcelable.Creator<IntentParcel> {
        override fun createFromParcel(parcel: Parcel): IntentParcel = IntentParcel(
            intent = parcel.readParcelable(IntentParcel::class.java.classLoader)!!,
        )

        override fun newArray(size: Int): Array<IntentParcel?> = arrayOfNulls(size)
    }
}
