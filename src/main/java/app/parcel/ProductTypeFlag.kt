/*
 * Pairs a ProductType with an active flag for transport through an Android Parcel as a Deeplink;
 * the enum travels by name and the flag as 1 or 0.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.navigation.Deeplink
import com.belbero.model.product.ProductType

class ProductTypeFlag(
    val productType: ProductType,
    val active: Boolean
) : Deeplink {
        
    override fun describeContents(): Int {
        return 0
    }
                        
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(productType.name)
        out.writeInt(if (active) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductTypeFlag> = ProductTypeFlagCreator()
    }

    class ProductTypeFlagCreator : Parcelable.Creator<ProductTypeFlag> {

        override fun createFromParcel(parcel: Parcel): ProductTypeFlag {
            // Reads name then flag in write order; an unknown name makes ProductType.valueOf
            // throw, and any nonzero int reads as true.
            return ProductTypeFlag(
                ProductType.valueOf(parcel.readString()!!),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ProductTypeFlag?> {
            return arrayOfNulls(size)
        }
    }
}
