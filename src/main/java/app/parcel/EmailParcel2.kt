/*
 * Wraps one email string as a Deeplink, written to a Parcel as a single string and rebuilt by
 * EmailParcelCreator.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

class EmailParcel2(@JvmField val email: String) : Deeplink {
  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<EmailParcel2> = EmailParcelCreator()
  }

  override  fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(
    out: Parcel,
    flags: Int
  ) {
    out.writeString(email)
  }

  class EmailParcelCreator : Parcelable.Creator<EmailParcel2> {
    /**
     * A null string in the parcel throws at the assertion instead of yielding a null email.
     */
    override fun createFromParcel(
      parcel: Parcel
    ) = EmailParcel2(parcel.readString()!!)

    override fun newArray(size: Int) = arrayOfNulls<EmailParcel2?>(size)
  }
}
