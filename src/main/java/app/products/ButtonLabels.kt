package app.products

import co.quateto.gap.R

/**
 * Labels of the product form buttons.
 */
object ButtonLabels {
    val CREATE: Int get() = R.string.product_create_button
}
