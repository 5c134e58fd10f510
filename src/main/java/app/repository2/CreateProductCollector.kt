/*
 * Suspend callback that saves the product from a successful load result into the product
 * repository.
 */
package app.repository2

import com.belbero.model.product.Product
import com.belbero.networking.LoadResult

internal class CreateProductCollector(
    private val productRepository: ProductRepository,
) : suspend (LoadResult.Success<Product>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<Product>) {
        productRepository.save(result.payload)
    }
}
