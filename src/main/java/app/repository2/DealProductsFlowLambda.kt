/*
 * Wraps the DAO's observeTagSummaries flow for the stored id in a DealProductsFlow, which maps
 * each emitted list into a response.
 */
package app.repository2

import co.quateto.core.model.products.DealProductsResponse
import kotlinx.coroutines.flow.Flow

internal class DealProductsFlowLambda(
    private val productRepository: ProductRepository,
    private val id: Long,
) : suspend () -> Flow<DealProductsResponse> {
    override suspend fun invoke(): Flow<DealProductsResponse> {
        return DealProductsFlow(productRepository.productDao.observeTagSummaries(id))
    }
}
