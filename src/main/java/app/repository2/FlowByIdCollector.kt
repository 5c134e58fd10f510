/*
 * Suspend callback saving the product carried by a successful load result through the product
 * repository's save method.
 */
package app.repository2

import com.belbero.model.product.Product
import com.belbero.networking.LoadResult

internal class FlowByIdCollector(
    private val productRepository: ProductRepository,
) : suspend (LoadResult.Success<Product>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<Product>) {
        productRepository.save(result.payload)
    }
}
