/*
 * Maps each Chat from the source to whether it grants edit permission, one Boolean per chat.
 */
package chat.component

import co.quateto.core.model.Chat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanEditPermissionFlow(
    private val source: Flow<Chat>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect {
            // A chat with null permissions, or with edit not true, emits false.
            collector.emit(it.permissions?.edit == true)
        }
    }
}
