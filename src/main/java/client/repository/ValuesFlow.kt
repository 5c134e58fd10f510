/*
 * Turns a flow of id-to-client maps into a flow of client lists by wrapping each collector in
 * ValuesListCollector.
 */
package client.repository

import com.belbero.model.contact.Client
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValuesFlow(
    private val upstream: Flow<Map<Long, Client>>
) : Flow<List<Client>> {
    override suspend fun collect(collector: FlowCollector<List<Client>>) {
        upstream.collect(ValuesListCollector(collector))
    }
}
