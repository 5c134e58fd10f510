/*
 * Pairs a product, read from JSON key customer_item, with a quantity.
 */
package com.belbero.model.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DealProduct(
    @SerialName("customer_item")
    val product: Product,
    val amount: Double
)
