/*
 * Removes a message's row and regroups its neighbours: the run of rows sharing a uuid next to it
 * on each side is collected, rebuilt by itemsFactory without the removed task, swapped in with one
 * range replace, and the new span handed to a SpanAdjuster.
 */
package messenger.operation

import app.chat3.ChatRowItem
import app.items3.DecoratedItem
import app.items3.ItemAdapter
import app.items3.Operation
import app.task.MessageTask
import com.belbero.model.chat.ChatParameters

class RemoveMessageOperation(
    private val removeTask: MessageTask,
    private val params: ChatParameters,
    private val timestamp: Long,
    private val itemsFactory: (items: List<MessageTask>, after: MessageTask?) -> List<DecoratedItem<*>>,
) : Operation<DecoratedItem<*>> {

    /**
     * Returns how far from the removed row the neighbouring uuid run reaches: the first row with
     * another uuid picks the run, and the index before the first item outside it is returned, or
     * maxIndex if the run never ends. Backward, any non-row item also ends the run; forward such
     * items are passed over.
     */
    private fun findLabelRunEnd(
        sequence: Iterable<DecoratedItem<*>>,
        maxIndex: Int,
        forward: Boolean,
    ): Int {
        var currLabel: CharSequence = ""

        for ((idx, element) in sequence.withIndex()) {
            if (currLabel.isEmpty() && element is ChatRowItem) {
                if (element.task.uuid != removeTask.uuid) {
                    currLabel = element.task.uuid
                }
            }

            if (currLabel.isNotEmpty()) {
                val c1 = !forward && (element !is ChatRowItem || element.task.uuid != currLabel)
                val c2 = forward && element is ChatRowItem && element.task.uuid != currLabel
                if (c1 || c2) return idx - 1
            }
        }

        return maxIndex
    }

    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        val index = adapter.adapterItems.indexOfFirst {
            it is ChatRowItem && it.task.isSameTask(removeTask)
        }

        if (index == -1) return


        val forward = adapter.adapterItems.subList(index, adapter.adapterItems.size)
        val preceding = adapter.adapterItems.subList(0, index + 1).asReversed()
        val forwardIdx = index + findLabelRunEnd(forward, forward.size - 1, true)
        // E.g. index 5 with rows 4 and 3 sharing a uuid and row 2 different gives backwardsIdx 3.
        val backwardsIdx = index - findLabelRunEnd(preceding, 0, false)

        val fullSliceExclusive = adapter.adapterItems.subList(
            backwardsIdx,
            forwardIdx + 1
        )

        val items = fullSliceExclusive
            .asReversed()
            .filterIsInstance<ChatRowItem>()
            .map { it.task }
            .filter { !it.isSameTask(removeTask) }
            .distinct()

        val after = adapter.adapterItems.getOrNull(forwardIdx + 1).let { it as? ChatRowItem }
        val newItems = itemsFactory(items, after?.task)

        Operation.replaceRange(newItems, backwardsIdx, fullSliceExclusive.size)
            .execute(adapter)

        val window = SpanAdjuster(params, timestamp)
        window.addAdjustment(backwardsIdx, newItems.size)
        window.execute(adapter)
    }
}
