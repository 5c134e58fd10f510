/*
 * Models a product request body in which every inner field is nullable and defaults to null, so a
 * request can set any subset of them. create builds the wrapper and its inner data in one call, so
 * callers never assemble the nesting by hand.
 */
package co.quateto.core.model.products

import co.quateto.core.model.PropertyRequest
import co.quateto.core.model.PropertyRequestSerializer
import com.belbero.model.product.ProductType
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Request body for a product, wrapped under the "customer_item" key.
 */
@Serializable
data class ProductRequest(
    @SerialName("customer_item")
    val customerItem: ProductRequestData,
) {
    /**
     * Each property is encoded with PropertyRequestSerializer rather than a generated serializer,
     * because the annotation sits on the list's element type.
     */
    @Serializable
    data class ProductRequestData(
        /** The product name */
        val name: String? = null,
        /** The product price */
        val price: Double? = null,
        /** The product units */
        val units: String? = null,
        /** The product type */
        val type: ProductType? = null,
        /** The product properties */
        val properties: List<@Serializable(with = PropertyRequestSerializer::class) PropertyRequest>? = null,
    )

    companion object {
        /**
         * Takes the same parameters and defaults as the inner data class, so create() with no
         * arguments gives a wrapper whose fields are all null.
         */
        fun create(
            name: String? = null,
            price: Double? = null,
            units: String? = null,
            type: ProductType? = null,
            properties: List<PropertyRequest>? = null,
        ) = ProductRequest(
            customerItem =
                ProductRequestData(
                    name = name,
                    price = price,
                    units = units,
                    type = type,
                    properties = properties,
                ),
        )
    }
}
