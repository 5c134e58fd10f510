/*
 * Suspend callback that stores the product payload of a successful by-id load into the product
 * repository.
 */
package app.repository2

import com.belbero.model.product.Product
import com.belbero.networking.LoadResult

internal class ProductByIdCollector(
    private val productRepository: ProductRepository,
) : suspend (LoadResult.Success<Product>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<Product>) {
        productRepository.save(result.payload)
    }
}
