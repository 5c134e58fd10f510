package app.products

import co.quateto.gap.R

/**
 * Icons of the built-in product fields on the create form, the same ones the product card shows.
 */
object FieldModifiers {
    val NAME: Int get() = R.drawable.ic_name
    val PRICE: Int get() = R.drawable.ic_price
    val UNITS: Int get() = R.drawable.ic_units
    val NUMBER: Int get() = R.drawable.ic_number
}
