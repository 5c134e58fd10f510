/*
 * A deeplink with no fields, made parcelable: writeToParcel stores one int and the creator reads
 * that int back, so both sides must change together.
 */
package parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink

/**
 * Where a failed-payment push leads. Has no fields; the type alone carries the meaning.
 */
class PaymentDestination : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField makes CREATOR a static field, where Android looks for a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentDestination> = PaymentDestinationCreator()
    }

    class PaymentDestinationCreator : Parcelable.Creator<PaymentDestination> {
        override fun createFromParcel(parcel: Parcel): PaymentDestination = PaymentDestination().also {
            // Consumes the int written by writeToParcel, keeping later reads from the same parcel
            // aligned.
            parcel.readInt() // placeholder
        }

        override fun newArray(size: Int): Array<PaymentDestination?> = arrayOfNulls(size)
    }
}
