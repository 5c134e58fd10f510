/*
 * Addon entity that Android can pass between components as a Parcelable. writeToParcel and
 * Creator.createFromParcel must stay in lockstep, because reading takes fields by position rather
 * than by name. CREATOR exposes the creator where the platform expects it.
 */
package com.belbero.model.addon

import android.os.Parcel
import android.os.Parcelable

data class Addon(
    val id: Long,
    val key: String,
    val imageUrl: String? = "",
    val price: Int = 0,
    val description: String = "",
    val priceDescription: String? = "",
    val title: String = "",
    val status: AddonStatus = AddonStatus.INACTIVE,
    val promoImages: List<String> = listOf(),
    val promoDescription: String = "",
    val settingsUrl: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Fields are written in declaration order; status goes by its constant name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        // The three nullable strings round-trip null as null, while key, description, title and
        // promoDescription are read back through orEmpty.
        out.writeString(key)
        out.writeString(imageUrl)
        out.writeInt(price)
        out.writeString(description)
        out.writeString(priceDescription)
        out.writeString(title)
        // Read back through AddonStatus.valueOf, so the stored name must match a constant exactly
        // or reading throws.
        out.writeString(status.name)
        // Read back with createStringArrayList, and a null result becomes an empty list.
        out.writeStringList(promoImages)
        out.writeString(promoDescription)
        out.writeString(settingsUrl)
    }

    class Creator : Parcelable.Creator<Addon> {

        // Reads exactly what writeToParcel wrote, in the same order.
        override fun createFromParcel(parcel: Parcel): Addon = Addon(
            id = parcel.readLong(),
            key = parcel.readString().orEmpty(),
            imageUrl = parcel.readString(),
            price = parcel.readInt(),
            description = parcel.readString().orEmpty(),
            priceDescription = parcel.readString(),
            title = parcel.readString().orEmpty(),
            status = AddonStatus.valueOf(parcel.readString()!!),
            promoImages = parcel.createStringArrayList().orEmpty(),
            promoDescription = parcel.readString().orEmpty(),
            settingsUrl = parcel.readString(),
        )

        /**
         * Returns an array of the requested size holding only nulls.
         */
        override fun newArray(size: Int): Array<Addon?> = arrayOfNulls(size)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, where the platform looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Addon> = Creator()
    }
}
