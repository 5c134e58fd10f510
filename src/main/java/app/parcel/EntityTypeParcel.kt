/*
 * Carries an EntityType through a Parcel as a Deeplink by writing the enum constant's name and
 * reading it back.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink
import com.belbero.model.properties.EntityType

class EntityTypeParcel(
    val entity: EntityType
) : Deeplink {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Storing the name instead of the ordinal keeps reordered constants working, but a renamed
        // constant breaks reading.
        out.writeString(entity.name)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EntityTypeParcel> = EntityTypeParcelCreator()
    }

    class EntityTypeParcelCreator : Parcelable.Creator<EntityTypeParcel> {
        override fun createFromParcel(parcel: Parcel): EntityTypeParcel =
            EntityTypeParcel(EntityType.valueOf(parcel.readString()!!))

        override fun newArray(size: Int): Array<EntityTypeParcel?> = arrayOfNulls(size)
    }
}
