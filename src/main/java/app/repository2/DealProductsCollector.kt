/*
 * Suspend callback that saves the product list from a successful deal-products response together
 * with the deal id given at construction.
 */
package app.repository2

import co.quateto.core.model.products.DealProductsResponse
import com.belbero.networking.LoadResult

internal class DealProductsCollector(
    private val productRepository: ProductRepository,
    private val dealId: Long,
) : suspend (LoadResult.Success<DealProductsResponse>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<DealProductsResponse>) {
        productRepository.save(result.payload.data, dealId)
    }
}
