/*
 * Queues position/count entries and, when executed, recomputes grouping flags and bottom offsets
 * for the rows at both borders of each block. adjustSpanFlags asks MessageFlags to recompute a
 * ChatRowItem's flags against its neighbour's task and writes the item back only on change.
 * refreshSpanState sets a row's bottom offset from whether the row before it is a CountedItem.
 * Entries stay queued until clear is called.
 */
package messenger.operation

import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.ItemAdapter
import app.items3.Operation
import app.message.items.CountedItem
import com.belbero.model.chat.ChatParameters

class SpanAdjuster(private val params: ChatParameters, private val conversationId: Long) :
    Operation<DecoratedItem<*>> {

    /**
     * Applied in insertion order on each execute.
     */
    private val adjustments = ArrayList<AdjustEntry>()

    /**
     * A single instance is passed as the change payload for every notification this adjuster
     * sends.
     */
    private val sharedBuffer = ItemCounter(4096)

    fun addAdjustment(position: Int, count: Int = 1, adjustFlags: Boolean = false) {
        adjustments.add(AdjustEntry(position, count, adjustFlags))
    }

    /**
     * Only a ChatRowItem already carrying flag 1024 is recomputed. A neighbour that is missing or
     * not a chat row goes in as a null previousTask.
     */
    private fun adjustSpanFlags(items: ItemAdapter<DecoratedItem<*>>, itemFromIndex: Int, itemToIndex: Int) {
        val current = items.adapterItems.getOrNull(itemFromIndex) as? ChatRowItem ?: return

        if (!MessageFlags.hasFlag(current.flags, 1024)) return

        val currentTask = current.task
        val previousTask = (items.adapterItems.getOrNull(itemToIndex) as? ChatRowItem)?.task

        var newFlags = MessageFlags.computeFlags(
            currentTask,
            previousTask,
            1024,
            params,
            conversationId
        )

        // only keep the flag groups the current item already carries
        if (!MessageFlags.hasAnyFlag(current.flags, 62)) {
            newFlags = MessageFlags.removeFlag(newFlags, 62)
        }

        // If the row carries 32, any recomputed bits of mask 62 are dropped and 32 alone is set,
        // so that state survives recomputation.
        if (MessageFlags.hasFlag(current.flags, 32)) {
            newFlags = MessageFlags.removeFlag(newFlags, 62)
            newFlags = MessageFlags.addFlag(newFlags, 32)
        }

        // 65536 is kept only if the row already has some bit of mask 122880.
        if (!MessageFlags.hasAnyFlag(current.flags, 122880)) {
            newFlags = MessageFlags.removeFlag(newFlags, 65536)
        }

        // Skipping unchanged flags avoids replacing the item and triggering a needless adapter
        // update.
        if (newFlags != current.flags) {
            items.set(itemFromIndex, current.withFlags(newFlags) as DecoratedItem<*>)
        }
    }

    /**
     * Out-of-range indices, including -1, and rows that are not DecorationHolders leave the
     * adapter untouched. The offset is 4 after a CountedItem and 0 otherwise.
     */
    private fun refreshSpanState(adapter: ItemAdapter<DecoratedItem<*>>, index: Int, previousIndex: Int) {
        val current = adapter.adapterItems.getOrNull(index) ?: return
        val previous = adapter.adapterItems.getOrNull(previousIndex) as? CountedItem

        val currentHolder = current as? DecorationHolder ?: return

        val bottomOffset = if (previous != null) {
            4
        } else 0

        if (DecorationDiff.replaceDecorations(currentHolder, currentHolder.decorations.copy(bottomOffsetsDp = bottomOffset))) {
            // Notifies only when replaceDecorations returns true.
            adapter.fastAdapter?.notifyAdapterItemChanged(index, sharedBuffer)
        }
    }

    /**
     * Example: position 3, count 2 gives positionEnd 5. Row 4's flags are recomputed against row
     * 5, and row 2's against row 3. Then row 5 gets its offset from row 4, and row 3 from row 2.
     * Flags are set before decorations, and the end border is handled before the start border.
     */
    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        adjustments.forEach { (position, count, adjustFlags) ->
            val positionEnd = position + count
            val previousItemIndex = position - 1
            val previousItemIndexEnd = positionEnd - 1

            if (adjustFlags) {
                adjustSpanFlags(adapter, previousItemIndexEnd, positionEnd)
                adjustSpanFlags(adapter, previousItemIndex, position)
            }
            refreshSpanState(adapter, positionEnd, previousItemIndexEnd)
            refreshSpanState(adapter, position, previousItemIndex)
        }
    }

    fun clear() {
        adjustments.clear()
    }

    fun isEmpty(): Boolean {
        return adjustments.isEmpty()
    }

}
