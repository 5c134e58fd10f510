/*
 * A field-less Deeplink whose parcel holds one placeholder int, written and then read and ignored
 * by UnitParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class UnitParcel : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UnitParcel> = UnitParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    out.writeInt(1)
  }

  class UnitParcelCreator : Parcelable.Creator<UnitParcel> {
    override fun createFromParcel(
      parcel: Parcel
    ): UnitParcel {
      // The int is read and discarded so any data written after this object stays aligned.
      parcel.readInt()
      return UnitParcel()
    }

    override fun newArray(size: Int) = arrayOfNulls<UnitParcel?>(size)
  }
}
