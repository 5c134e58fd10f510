/*
 * Carries a single Long as a Deeplink, written as one long to a Parcel and rebuilt by
 * LongParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongParcel(@JvmField val value: Long) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<LongParcel> = LongParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    // Only value is written, so it is the only field the creator reads back.
    out.writeLong(value)
  }

  class LongParcelCreator : Parcelable.Creator<LongParcel> {
    override fun createFromParcel(
      parcel: Parcel
    ) = LongParcel(parcel.readLong())

    override fun newArray(size: Int) = arrayOfNulls<LongParcel?>(size)
  }
}
