package products.select

import android.content.Context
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

    override val identifier = model.id
    /**
     * The part of the name that matches the current query is highlighted.
     */
    override val primaryText: CharSequence = model.name.highlightText(context, query)
    /**
     * When units is non-blank, this shows the price-per-unit string. Otherwise it shows only the
     * formatted price.
     */
    override val secondaryText: String = model.units.takeIf { !it.isNullOrBlank() }?.let { unit ->
        context.getString(StringIds.PRICE_PER_UNIT, CurrencyFormatter.formatAmount(model.price), unit)
            ?: CurrencyFormatter.formatAmount(model.price)
    } ?: CurrencyFormatter.formatAmount(model.price)

}
