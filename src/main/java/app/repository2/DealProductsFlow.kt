/*
 * Cold flow: each collection collects the upstream deal product lists and emits one response per
 * list through MapDealProductsCollector.
 */
package app.repository2

import app.chat.model.DealProductContext
import co.quateto.core.model.products.DealProductsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DealProductsFlow(
    private val upstream: Flow<List<DealProductContext>>,
) : Flow<DealProductsResponse> {

    override suspend fun collect(collector: FlowCollector<DealProductsResponse>) {
        upstream.collect(MapDealProductsCollector(collector))
    }
}
