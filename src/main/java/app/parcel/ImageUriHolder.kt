/*
 * Wraps an image Uri as a Deeplink and moves it through an Android Parcel by nesting the Uri as
 * its own Parcelable.
 */
package app.parcel

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class ImageUriHolder(val uri: Uri) : Deeplink {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(uri, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageUriHolder> = ImageUriHolderCreator()
    }

    class ImageUriHolderCreator : Parcelable.Creator<ImageUriHolder> {

        override fun createFromParcel(parcel: Parcel): ImageUriHolder {
            // This class's own class loader is used to rebuild the nested Uri; if the parcel holds
            // null in that slot, the assertion throws.
            return ImageUriHolder(parcel.readParcelable(ImageUriHolder::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<ImageUriHolder?> {
            return arrayOfNulls(size)
        }
    }
}
