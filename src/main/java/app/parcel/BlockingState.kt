/*
 * Carries one Blocking value as a Deeplink by writing its enum name to a Parcel, which
 * BlockingStateCreator reads back and resolves with Blocking.valueOf.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink
import com.belbero.model.bootstrap.Blocking

class BlockingState(@JvmField val blocking: Blocking = Blocking.USER_BLOCKED_401) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<BlockingState> = BlockingStateCreator()
  }

  override fun describeContents() = 0

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    // Stored by name, so reading back throws if the name is no longer a Blocking constant.
    out.writeString(blocking.name)
  }

  class BlockingStateCreator : Parcelable.Creator<BlockingState> {
    override fun createFromParcel(parcel: Parcel) =
      BlockingState(Blocking.valueOf(parcel.readString()!!))

    override fun newArray(size: Int) = arrayOfNulls<BlockingState?>(size)
  }
}
