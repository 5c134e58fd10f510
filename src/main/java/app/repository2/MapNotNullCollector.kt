/*
 * Collector adapter: maps each non-null product context with ProductMapper and emits the result
 * downstream; null values are dropped without any emission.
 */
package app.repository2

import app.chat.model.ProductContext
import app.mapper.ProductMapper
import com.belbero.model.product.Product
import kotlinx.coroutines.flow.FlowCollector

class MapNotNullCollector(
    private val collector: FlowCollector<Product>,
) : FlowCollector<ProductContext?> {
    override suspend fun emit(value: ProductContext?) {
        value?.let { ProductMapper.toModel(it) }?.let {
            collector.emit(it)
        }
    }
}
