/*
 * Carries three longs as a Deeplink, written to a Parcel as first, second, third and read back by
 * TripleLongParcelCreator in that order.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class TripleLongParcel(@JvmField val first: Long, @JvmField val second: Long, @JvmField val third: Long) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<TripleLongParcel> = TripleLongParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    out.writeLong(first)
    out.writeLong(second)
    out.writeLong(third)
  }

  class TripleLongParcelCreator : Parcelable.Creator<TripleLongParcel> {
    /**
     * Kotlin evaluates the arguments left to right, so the three reads fill first, second and
     * third as written.
     */
    override fun createFromParcel(
      parcel: Parcel
    ) = TripleLongParcel(parcel.readLong(), parcel.readLong(), parcel.readLong())

    override fun newArray(size: Int) = arrayOfNulls<TripleLongParcel?>(size)
  }


}
