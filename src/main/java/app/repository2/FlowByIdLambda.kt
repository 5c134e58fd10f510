/*
 * Wraps the DAO's observePagesByBook flow for the stored id in NotNullProductFlow, so collectors
 * receive only mapped, non-null products.
 */
package app.repository2

import com.belbero.model.product.Product
import kotlinx.coroutines.flow.Flow

internal class FlowByIdLambda(
    private val productRepository: ProductRepository,
    private val id: Long,
) : suspend () -> Flow<Product> {
    override suspend fun invoke(): Flow<Product> {
        return NotNullProductFlow(productRepository.productDao.observePagesByBook(id))
    }
}
