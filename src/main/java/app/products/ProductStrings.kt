package app.products

import co.quateto.gap.R

/**
 * Strings of the product deletion dialog. "First" is for a product, "second" for a service, the
 * order of ProductType.select.
 */
object ProductStrings {
    val deleteTitleFirst: Int get() = R.string.product_delete_title
    val deleteTitleSecond: Int get() = R.string.service_delete_title
    val deleteMessageFirst: Int get() = R.string.product_delete_message
    val deleteMessageSecond: Int get() = R.string.service_delete_message
    val delete: Int get() = R.string.product_delete_confirm
    val cancel: Int get() = R.string.product_delete_cancel
}
