/*
 * Packs a timestamp and a flag into a Parcel as a long then an int, read back in that order by
 * LongFlagParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class LongFlagParcel(@JvmField val timestamp: Long, @JvmField val flag: Boolean) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<LongFlagParcel> = LongFlagParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    out.writeLong(timestamp)
    // The flag goes out as 1 or 0; reading treats any nonzero int as true.
    out.writeInt(if(flag) 1 else 0)
  }

  @Suppress("DEPRECATION")
  class LongFlagParcelCreator : Parcelable.Creator<LongFlagParcel> {
    override fun createFromParcel(
      parcel: Parcel
    ) = LongFlagParcel(parcel.readLong(), parcel.readInt() != 0)

    override fun newArray(size: Int) = arrayOfNulls<LongFlagParcel?>(size)
  }
}
