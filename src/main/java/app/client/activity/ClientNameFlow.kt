/*
 * Maps each client emitted upstream to its full name, one string per client, while completion and
 * cancellation follow the upstream flow.
 */
package app.client.activity

import com.belbero.model.contact.Client
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClientNameFlow(private val upstream: Flow<Client>): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ClientNameFlowCollector(collector))
    }


    private class ClientNameFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Client> {
        override suspend fun emit(value: Client) {
            // Repeated names are passed on again, because nothing here filters duplicates.
            collector.emit(value.fullName)
        }
    }
}
