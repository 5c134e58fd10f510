/*
 * Cold flow that collects the nullable upstream through MapNotNullCollector, so downstream
 * receives only products mapped from non-null contexts.
 */
package app.repository2

import app.chat.model.ProductContext
import com.belbero.model.product.Product
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotNullProductFlow(
    private val upstream: Flow<ProductContext?>,
) : Flow<Product> {
    override suspend fun collect(collector: FlowCollector<Product>) {
        upstream.collect(MapNotNullCollector(collector))
    }
}
