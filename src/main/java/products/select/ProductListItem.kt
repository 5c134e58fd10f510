/*
 * Wraps a Product as a selectable list row. The name is highlighted against the current search
 * query. The secondary line shows the formatted price, with the units added through a string
 * resource only when units are present.
 */
package products.select

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.parcel.CurrencyFormatter
import app.res.StringIds
import app.ui.highlightText
import com.belbero.model.product.Product
import ui.select.TextSelectableItem

internal class ProductListItem(
    override val model: Product,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    query: String?, context: Context
) : TextSelectableItem<Product>() {

    override val modelId = model.id
    override val primaryText: CharSequence = model.name.highlightText(context, query)
    /**
     * Null or blank units fall back to the bare formatted price, so a product with units of ""
     * shows only the amount.
     */
    override val secondaryText: String = model.units.takeIf { !it.isNullOrBlank() }?.let { unit ->
        context.getString(StringIds.PRODUCT_PRICE_WITH_UNITS, CurrencyFormatter.formatAmount(model.price), unit)
            ?: CurrencyFormatter.formatAmount(model.price)
    } ?: CurrencyFormatter.formatAmount(model.price)

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

}
