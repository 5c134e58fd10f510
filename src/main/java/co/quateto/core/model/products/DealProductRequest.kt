/*
 * Builds the serializable request body that sends a deal's services and products with their
 * amounts.
 */
package co.quateto.core.model.products

import com.belbero.model.product.Product
import com.belbero.model.product.ProductType

import kotlinx.serialization.Serializable

@Serializable
class DealProductRequest(
    val services: List<RequestData>,
    val products: List<RequestData>
) {
    @Serializable
    class RequestData(
        val id: Long,
        val amount: Double
    )

    companion object {
        /**
         * Splits (product, amount) pairs by type, keeping input order, and leaves out a pair whose
         * type is neither SERVICE nor PRODUCT. E.g. [(service 5, 2.0), (product 7, 1.5)] gives
         * services [5, 2.0] and products [7, 1.5].
         */
        fun create(list: List<Pair<Product, Double>>) =
            DealProductRequest(
                services = list
                    .filter { it.first.type == ProductType.SERVICE }
                    .map { RequestData(it.first.id, it.second) },
                products = list
                    .filter { it.first.type == ProductType.PRODUCT }
                    .map { RequestData(it.first.id, it.second) }
            )
    }
}
