/*
 * Carries two longs as a Deeplink; writeToParcel and PairLongParcelCreator must keep first before
 * second, since a Parcel is read back by position.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class PairLongParcel(@JvmField val first: Long, @JvmField val second: Long) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PairLongParcel> = PairLongParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    // Swapping these writes without swapping the reads would exchange first and second on restore.
    out.writeLong(first)
    out.writeLong(second)
  }

  class PairLongParcelCreator : Parcelable.Creator<PairLongParcel> {
    override fun createFromParcel(
      parcel: Parcel
    ) = PairLongParcel(parcel.readLong(), parcel.readLong())

    override fun newArray(size: Int) = arrayOfNulls<PairLongParcel?>(size)
  }


}
