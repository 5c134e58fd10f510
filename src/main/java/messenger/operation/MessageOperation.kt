/*
 * Applies one message's send-state change to the chat list by editing a copy of the adapter's
 * items. execute drops the message's old rows via findRemovalRange, then, unless the state is
 * REMOVE, buildUpdate has rebuildItems insert freshly created rows where findInsertIndex points
 * and sends a diff over the touched window. The window field collects span adjustments during the
 * call and runs last.
 */
package messenger.operation

import app.chat.SendState
import app.chat3.ChatRowItem
import app.chat3.CommentCountItem
import app.items3.DecoratedItem
import app.items3.DiffUpdateOperation
import app.items3.ItemAdapter
import app.items3.Operation
import app.task.MessageTask
import com.belbero.model.chat.ChatParameters
import kotlin.math.min

class MessageOperation(
    private val messageTask: MessageTask,
    private val state: SendState,
    private val params: ChatParameters,
    private val anchor: Long,
    private val itemsCreator: (MessageTask?) -> List<DecoratedItem<*>>,
) : Operation<DecoratedItem<*>> {

    private val window = SpanAdjuster(params, anchor)

    private fun rebuildItems(
        mutableList: MutableList<DecoratedItem<*>>,
    ): List<DecoratedItem<*>> {
        val insert = findInsertIndex(mutableList, messageTask)
        // With existing rows, the row after them is the neighbour given to itemsCreator; otherwise
        // the row at the insert point is.
        val index = if (insert.last == -1) insert.first else insert.last + 1
        val item = mutableList.getOrNull(index).let { it as? ChatRowItem }
        val newItems = itemsCreator(item?.task)

        if (insert.last != -1) {
            // Old rows are cleared first so the new ones take their place at insert.first.
            mutableList.subList(insert.first, insert.first + insert.count()).clear()
        }

        mutableList.addAll(insert.first, newItems)
        return newItems
    }

    /**
     * The walk stops at the first row the message goes before: an equal message, a row created at
     * or before it when its id is -1, or a smaller id when neither id is -1. A result with last ==
     * -1 means insert at first with nothing to replace; otherwise the range spans the adjoining
     * rows of the same message.
     */
    private fun findInsertIndex(
        itemsList: List<DecoratedItem<*>>,
        message: MessageTask,
    ): IntRange {
        var idx = 0
        val mes = message.message
        var isSame = false

        // Walks to the position the message belongs at; reaching the end falls back to 0.
        while (true) {
            if (idx >= itemsList.size) {
                idx = 0
                break
            }
            val candidate = itemsList[idx]

            if (candidate is CommentCountItem) {
                idx = 0
                break
            }

            if (candidate is ChatRowItem) {
                val candidateMessage = candidate.task.message
                val bothArePersisted = candidateMessage.id != -1L && mes.id != -1L
                val candId = candidateMessage.id
                val timeComparison =
                    candidateMessage.createdAt.isBefore(mes.createdAt) || candidateMessage.createdAt.isEqual(
                        mes.createdAt
                    )
                isSame = mes.isSame(candidateMessage)

                // On the last row, idx moves past it when the message does not go before it, so
                // the message lands at the end.
                if (idx == itemsList.size - 1) {
                    val shouldGoBackInList =
                        if (mes.id != -1L) mes.id > candId || isSame else timeComparison
                    if (!shouldGoBackInList) idx++
                    break
                }

                if (isSame) break

                if (mes.id == -1L && timeComparison) {
                    break
                }

                if (bothArePersisted && mes.id > candId) break
            }
            idx++
        }

        if (isSame) {
            val lastSegment = itemsList.subList(idx, itemsList.size)
            var amount = 0

            var foundIndex = false
            for (remaining in lastSegment) {
                if (remaining is ChatRowItem && remaining.task.message.isSame(mes)) {
                    foundIndex = true
                    amount++
                } else if (foundIndex) {
                    break
                }
            }
            return idx until idx + amount
        }
        return IntRange(idx, -1)
    }

    /**
     * Removes from the copy the first contiguous run of the message's rows, but only for REMOVE or
     * when a message with id > 0 meets a run whose last row has id -1. Returns (-1, 0) when
     * nothing is removed; otherwise the end is one past the run, e.g. two rows at 5 give 5..7.
     */
    private fun findRemovalRange(
        mutableItems: MutableList<DecoratedItem<*>>,
        task: MessageTask,
        state: SendState,
    ): IntRange {

        var foundIndex = false

        val itemsToRemove = ArrayList<DecoratedItem<*>>()
        for (item in mutableItems) {
            if (item is ChatRowItem && item.task.message.isSame(task.message)) {
                itemsToRemove.add(item)
                foundIndex = true
                continue
            }
            if (foundIndex) break
        }

        val lastItemId = if (task.message.id > 0) {
            itemsToRemove.lastOrNull()
                .let { it as? ChatRowItem }?.task?.message?.id == -1L
        } else false

        if ((state != SendState.REMOVE && !lastItemId) || itemsToRemove.isEmpty()) return IntRange(-1, 0)

        val firstIndex = mutableItems.indexOf(itemsToRemove.first())
        if (itemsToRemove.size > 1) {
            mutableItems.subList(firstIndex, itemsToRemove.size + firstIndex).clear()
        } else {
            mutableItems.removeAt(firstIndex)
        }

        return IntRange(firstIndex, itemsToRemove.size + firstIndex)
    }

    private fun buildUpdate(
        adapter: ItemAdapter<DecoratedItem<*>>,
        mutItems: MutableList<DecoratedItem<*>>,
        removeFrom: Int,
    ): Operation<DecoratedItem<*>> {
        val newItems = rebuildItems(mutItems)
        val firstIndex = mutItems.indexOf(newItems.first())

        // The diff window starts one row before the earlier of removal and insert and ends one
        // after the new rows, clamped to the list; e.g. removeFrom 5, firstIndex 6 and two new
        // rows give 4..8.
        val newStart = if (removeFrom != -1) min(removeFrom, firstIndex) else firstIndex
        val startIndex = (newStart - 1).coerceAtLeast(0)

        val range = mutItems.subList(
            startIndex,
            (firstIndex + newItems.size + 1).coerceAtMost(mutItems.size)
        )

        // Measured in adapter.adapterItems, which still holds the old rows, so the diff replaces the old
        // span up to that item.
        // When the window ends on a new row it reaches the end of the list, so the old span does too.
        val lastOld = adapter.adapterItems.indexOf(range.last())
        // E.g. startIndex 4 with the window's last item at old index 10 replaces 7 old rows.
        val updateSize = (if (lastOld == -1) adapter.adapterItems.size - 1 else lastOld) - startIndex + 1
        window.addAdjustment(firstIndex, newItems.size, true)

        return DiffUpdateOperation(range, null, startIndex, updateSize)
    }

    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        // The socket's reload may show the stored message before its send is reported: a send the
        // list already shows as stored, with this text, is not turned back into a sending copy.
        if (state == SendState.SENDING && adapter.adapterItems.any {
                it is ChatRowItem && it.task.message.id > 0 && it.task.message.isSame(messageTask.message) &&
                    it.task.message.content == messageTask.message.content
            }
        ) return
        // Adjustments left from an earlier call are dropped.
        window.clear()

        val items = adapter.adapterItems.toMutableList()
        val removalRange = findRemovalRange(items, messageTask, state)

        if (removalRange.first != -1) {
            if (state == SendState.REMOVE) {
                // count() - 1 equals the number of removed rows, as the range end is one past the
                // run.
                Operation.remove<DecoratedItem<*>>(removalRange.first, removalRange.count() - 1).execute(adapter)
            }
            window.addAdjustment(removalRange.first.minus(1).coerceAtLeast(0), adjustFlags = true)
        }

        if (state != SendState.REMOVE) {
            // A removal start of -1 means nothing was removed.
            buildUpdate(adapter, items, removalRange.first).execute(adapter)
        }

        if (window.isEmpty()) return

        window.execute(adapter)
    }
}
