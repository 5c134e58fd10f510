/*
 * Replaces the adapter rows for a batch of messages with newly built rows, then repairs the rows
 * at the new block's borders. execute finds the span of existing ChatRowItems that belong to the
 * batch and asks itemsCreator for new rows, passing the task of the row just after that span. It
 * swaps those rows in with replaceAll or replaceRange. A SpanAdjuster queued with the new block's
 * start and size then fixes flags and offsets around it.
 */
package messenger.operation

import app.chat3.ChatRowItem
import app.items3.DecoratedItem
import app.items3.ItemAdapter
import app.items3.Operation
import app.task.MessageTask
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message

class BatchMessageOperation(
    private val messages: List<Message>,
    private val params: ChatParameters,
    private val conversationId: Long,
    private val itemsCreator: suspend (List<Message>, MessageTask?) -> List<DecoratedItem<*>>
) : Operation<DecoratedItem<*>> {

    private val adjuster = SpanAdjuster(params, conversationId)

    /**
     * Both ends may be -1 when nothing matches; min/max orders them, because the two searches can
     * land either way round.
     */
    private fun findChangeRange(
        messages: List<Message>,
        items: List<DecoratedItem<*>>
    ): IntRange {
        val sameMessageIndex = findFirstSameMessageIndex(messages, items)
        // A run reaching the list end with no later run ends at the last item.
        val mismatchIndex = findMismatchIndex(messages, items)
            .let { if (it == -1 && sameMessageIndex != -1) items.lastIndex else it }
        return IntRange(
            minOf(sameMessageIndex, mismatchIndex),
            maxOf(sameMessageIndex, mismatchIndex)
        )
    }

    /**
     * Walks the batch from its last message back. For each message it finds that message's first
     * row and remembers its task uuid. It returns the index just before the next ChatRowItem with
     * a different uuid, so rows that are not ChatRowItems inside the run stay in range. It returns
     * -1 only when no message's run is followed by a different task.
     */
    private fun findMismatchIndex(messages: List<Message>, items: List<DecoratedItem<*>>): Int {
        for (i in messages.reversed()) {
            var taskKey: String = ""
            items.forEachIndexed { index, item ->
                if (item is ChatRowItem) {
                    if (taskKey.isEmpty()) {
                        if (item.task.message.isSame(i)) {
                            taskKey = item.task.uuid
                        }
                    }
                }
                if (taskKey.isNotEmpty()) {
                    if (item is ChatRowItem && item.task.uuid != taskKey) {
                        return index - 1
                    }
                }
            }
        }
        return -1
    }

    /**
     * Returns the first row for the earliest batch message that has any row. This is not always
     * the lowest matching index, which is why findChangeRange takes the min.
     */
    private fun findFirstSameMessageIndex(messages: List<Message>, items: List<DecoratedItem<*>>): Int {
        for (i in messages) {
            items.forEachIndexed { index, item ->
                if (item is ChatRowItem) {
                    if (item.task.message.isSame(i)) {
                        return index
                    }
                }
            }
        }
        return -1
    }

    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        val range = findChangeRange(messages, adapter.adapterItems)
        // With no match the range is -1..-1, so this reads index 0, the adapter's current first
        // row.
        val last = adapter.adapterItems.getOrNull(range.last + 1) as? ChatRowItem
        val items = itemsCreator(messages, last?.task)
        if (range.first == -1 && range.last == -1) {
            // Everything is replaced, so the adjusted block starts at 0 and spans all new rows.
            adjuster.addAdjustment(0, items.size, true)
            Operation.replaceAll<DecoratedItem<*>>(items = items).execute(adapter)
        } else {
            // The count is inclusive: range 2..5 gives count 4, which goes to range; the adjuster gets the new item count.
            adjuster.addAdjustment(range.first, items.size, true)
            Operation.replaceRange<DecoratedItem<*>>(items = items, offset = range.first, range = range.last - range.first + 1).execute(adapter)
        }

        // The adjuster is a field and only this method adds to it; nothing here clears its queue.
        adjuster.execute(adapter)
    }

}
