/*
 * For each batch of parent messages, hands every parent source the message whose id equals its
 * parentId; sources without a match are left untouched for that batch.
 */
package app.task

import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ParentMessageEmitter(val parentMessages: List<ParentSource>) : FlowCollector<List<ParentMessage>> {

    override suspend fun emit(value: List<ParentMessage>) {
        notifyParentMessages(value)
    }

    private suspend fun notifyParentMessages(parents: List<ParentMessage>) {
        parentMessages.forEach {
            parents.firstOrNull { pm -> pm.id == it.parentId }?.let { pm ->
                it.handle(pm)
            }
        }
    }
}
