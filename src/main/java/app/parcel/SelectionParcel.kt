/*
 * Wraps SelectionParameters as a Deeplink by nesting it in the parcel as a Parcelable of its own.
 * The parameters write themselves, and are rebuilt with this class's class loader.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink
import com.belbero.model.user.select.SelectionParameters

class SelectionParcel(val parameters: SelectionParameters) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeParcelable stores the concrete class name along with the data, so a subclass of
        // SelectionParameters is restored as that subclass.
        out.writeParcelable(parameters, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelectionParcel> = SelectionParcelCreator()
    }

    class SelectionParcelCreator : Parcelable.Creator<SelectionParcel> {
        override fun createFromParcel(parcel: Parcel): SelectionParcel = SelectionParcel(
            parameters = parcel.readParcelable(SelectionParcel::class.java.classLoader)!!,
        )

        override fun newArray(size: Int): Array<SelectionParcel?> = arrayOfNulls(size)
    }
}
