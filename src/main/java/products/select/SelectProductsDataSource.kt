/*
 * Loads products of one type that match the current search text from ProductRepository and turns
 * them into list rows. Success, Failure and Loading results each have products whose ids are in
 * initialIds removed, so those products never appear as choices.
 */
package products.select

import android.content.Context
import app.items3.DecoratedItem
import app.items3.Decorations
import app.repository2.ProductRepository
import com.belbero.model.product.Product
import com.belbero.model.product.ProductType
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import ui.select.SelectionStore

internal class SelectProductsDataSource(
    private val productType: ProductType,
    private val initialIds: List<Long>,
    parentJob: Job
) : SelectionStore<Product>(parentJob) {

    /**
     * Both dependencies are resolved lazily through Koin on first access.
     */
    private val context: Context by inject()
    private val repository: ProductRepository by inject()

    override val isMultiSelect: Boolean = false

    override suspend fun fetchRemote(currentItems: List<DecoratedItem<*>>): LoadResult<List<Product>> {
        // An empty query is sent to the repository as null.
        val query = query.value.takeIf { it.isNotEmpty() }

        return when (val result = repository.getProductsByQuery(productType, query)) {
            is LoadResult.Success -> {
                // Filter out initialIds
                val filteredData = result.payload.filter { it.id !in initialIds }
                // Blank messages are turned into null, and the code and payload are otherwise
                // kept.
                LoadResult.Success(filteredData, result.code, result.message.takeIf { !it.isNullOrBlank() })
            }
            is LoadResult.Failure -> {
                // Failure and Loading may carry no data, in which case null passes through
                // unchanged.
                val filteredData = result.data?.filter { it.id !in initialIds }
                LoadResult.Failure(result.error, filteredData, result.apiErrors, result.code, result.message.takeIf { !it.isNullOrBlank() })
            }
            is LoadResult.Loading -> {
                val filteredData = result.data?.filter { it.id !in initialIds }
                LoadResult.Loading(filteredData)
            }
        }
    }

    /**
     * Every row starts with a divider. The last row's decorations are then replaced by a bottom
     * shadow and a 16 dp bottom offset, which drops its divider. An empty list stays empty.
     */
    override suspend fun mapToItems(list: List<Product>): List<ProductListItem> {
        return list.map { product ->
            ProductListItem(
                product, isMultiSelect, Decorations(divider = true),
                query.value, context
            )
        }.apply { lastOrNull()?.decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 16) }
    }

}
