/*
 * Turns each emitted list of deal product contexts into one DealProductsResponse and forwards it
 * downstream. Entries whose productContext is null are dropped from the data list, yet the total
 * is still summed over the whole input list, with those entries adding nothing.
 */
package app.repository2

import app.chat.model.DealProductContext
import app.mapper.ProductMapper
import co.quateto.core.model.products.DealProductsResponse
import com.belbero.model.product.DealProduct
import kotlinx.coroutines.flow.FlowCollector

class MapDealProductsCollector(
    private val collector: FlowCollector<DealProductsResponse>,
) : FlowCollector<List<DealProductContext>> {

    override suspend fun emit(dealProducts: List<DealProductContext>) {
        val response = DealProductsResponse(
            data = dealProducts.mapNotNull { dpc ->
                dpc.productContext?.let { pc ->
                    DealProduct(
                        product = ProductMapper.toModel(pc),
                        amount = dpc.dealProduct.amount
                    )
                }
            },
            meta = DealProductsResponse.Meta(
                // entries without a stored product count as zero
                totalSum = dealProducts.sumOf { dpc ->
                    dpc.productContext?.product?.let {
                        // Example: price 2.5 times amount 4 adds 10.0 to the total.
                        it.price * dpc.dealProduct.amount
                    } ?: 0.0
                }
            )
        )
        // One response is emitted for every upstream list, even an empty one, which gives empty
        // data and a total of 0.0.
        collector.emit(response)
    }
}
