/*
 * Syncs a thread's rows with the chat's counts: it finds the first contiguous run of rows whose
 * thread task belongs to the chat, publishes the counts to that thread's data, and inserts a
 * reactions row before the run when the chat has messages.
 */
package messenger.operation

import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.di2.IdTokenStore
import app.di2.tokenId
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.items3.ItemAdapter
import app.items3.Operation
import app.message.items.ReactionsItem
import app.task.ThreadTaskData
import co.quateto.core.model.Chat

class ThreadLabelOperation(
    private val chat: Chat,
    private val idTokenStore: IdTokenStore,
) : Operation<DecoratedItem<*>> {
    override suspend fun execute(adapter: ItemAdapter<DecoratedItem<*>>) {
        // Collects the first contiguous run of items belonging to this thread.
        val threadItems = ArrayList<DecoratedItem<*>>()
        var foundThread = false
        for (candidate in adapter.adapterItems) {
            if (candidate is ChatRowItem && candidate.task.threadTask?.chatId == chat.id) {
                threadItems.add(candidate)
                foundThread = true
                continue
            }
            if (foundThread) break
        }

        if (threadItems.isEmpty()) return

        val firstTask = (threadItems.first() as ChatRowItem).task
        firstTask.threadTask?.let {
            // Emitted before the early returns, so the counts update even when no reactions row is
            // added.
            it.threadData?.emit(ThreadTaskData(chat.id, chat.messagesCount, chat.unreadMessagesCount))
        }

        if (chat.messagesCount <= 0) return

        if (threadItems.any { it is ReactionsItem }) return


        val first = threadItems.first()
        val firstIndex = adapter.adapterItems.indexOf(first)
        val decoration = Decorations(
            bottomOffsetsDp = if (firstIndex == 0) 8 else 0
        )

        val item = ReactionsItem(firstTask, 0, currentUserId = idTokenStore.tokenId(), decorations = decoration)
        var replaceExisting = false

        if (first is DecorationHolder) {
            replaceExisting = first.containsDecoration(
                first.decorations.copy(bottomOffsetsDp = 0)
            )
        }

        // When the first row reports containing its decorations with bottomOffsetsDp 0, it gets a
        // change notice with an ItemCounter(4096) payload before the new row goes in at its index.
        if (replaceExisting) {
            adapter.fastAdapter?.notifyAdapterItemChanged(firstIndex, ItemCounter(4096))
        }

        Operation.insertItem<DecoratedItem<*>>(item, firstIndex).execute(adapter)
    }

}
