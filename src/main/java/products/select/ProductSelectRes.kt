package products.select

import co.quateto.gap.R

/**
 * Strings of the product picker: the A members are for products, the B members for services.
 */
object ProductSelectRes {
    val TITLE_A = R.string.products
    val TITLE_B = R.string.services
    val EMPTY_A = R.string.select_products_empty
    val EMPTY_B = R.string.select_services_empty
    val HINT_A = R.string.select_products_search_hint
    val HINT_B = R.string.select_services_search_hint
}
