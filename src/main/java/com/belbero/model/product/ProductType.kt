/*
 * Tags an item as a product or a service, and select returns whichever of two caller-supplied
 * values matches that kind.
 */
package com.belbero.model.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProductType {
    @SerialName("product")
    PRODUCT,
    @SerialName("service")
    SERVICE;

    fun <T> select(product: T, service: T): T {
        return when (this) {
            PRODUCT -> product
            SERVICE -> service
        }
    }
}
