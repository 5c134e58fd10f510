/*
 * Builds a product's display price: a placeholder, a formatted amount alone, or the amount joined
 * with its units.
 */
package co.quateto.core.model.products

import android.content.Context
import app.parcel.CurrencyFormatter
import app.res.StringIds
import com.belbero.model.product.Product

fun Product.formatPrice(context: Context): String =
    when {
        // Zero is checked first, so a price of 0.0 shows the placeholder even when units are set.
        price == 0.0 -> {
            context.getString(StringIds.PRODUCT_PRICE_EMPTY)
        }
        this.units.isNullOrBlank() -> {
            CurrencyFormatter.formatAmount(price, true)
        }
        else -> {
            context.getString(
                StringIds.PRODUCT_PRICE_WITH_UNITS,
                CurrencyFormatter.formatAmount(price, true),
                this.units,
            )
        }
    }
