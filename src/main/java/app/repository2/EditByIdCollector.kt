/*
 * Suspend callback that writes the product from a successful load result back into the product
 * repository.
 */
package app.repository2

import com.belbero.model.product.Product
import com.belbero.networking.LoadResult

internal class EditByIdCollector(
    private val productRepository: ProductRepository,
) : suspend (LoadResult.Success<Product>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<Product>) {
        productRepository.save(result.payload)
    }
}
