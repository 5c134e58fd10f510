package client.repository

import com.belbero.model.contact.Client
import kotlinx.coroutines.flow.FlowCollector

// Forwards only the values of each emitted map, as a list
class ValuesListCollector(
    private val collector: FlowCollector<List<Client>>
) : FlowCollector<Map<Long, Client>> {
    override suspend fun emit(value: Map<Long, Client>) {
        // List order follows the map's iteration order, not necessarily the order of the requested
        // ids.
        collector.emit(value.values.toList())
    }
}
