/*
 * Suspend callback that ignores the Unit success payload and removes the stored id through the
 * repository.
 */
package app.repository2

import com.belbero.networking.LoadResult

internal class DeleteByIdAction(
    private val productRepository: ProductRepository,
    private val id: Long,
) : suspend (LoadResult.Success<Unit>) -> Unit {
    override suspend fun invoke(result: LoadResult.Success<Unit>) {
        productRepository.removeById(id)
    }
}
