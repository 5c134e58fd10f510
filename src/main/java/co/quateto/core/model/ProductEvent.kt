/*
 * Notification event whose payload is a Product, keyed by an EventKey.
 */
package co.quateto.core.model

import com.belbero.model.product.Product

data class ProductEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Product
) : NotificationEvent()
