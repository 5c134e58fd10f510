package messenger

import auth.tokenId
import app.chat3.ChatRowItem
import app.chat3.MessageItemFactory
import app.chat.item.MessageReplyItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.carousel.ScrollToPositionRequest
import app.task.MessageTask

import co.quateto.core.model.ExternalMessageEvent

import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.user.User
import com.belbero.networking.LoadResult

import modules.EventModule

import app.event.ItemExtras

internal class MessagesDataSource(
    private val chatParameters: ChatParameters,
    private val mediaStorage: EventModule,
    private val resources: ResourceRepository
) : ItemSource<DecoratedItem<*>, LoadResult<List<Message>>>() {

    private suspend fun handleEventTaskEvent(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        event: ExternalMessageEvent,
        extras: ItemExtras
    ) {
        // Only the first contiguous run of rows belonging to the message is taken.
        val existing = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in scope.items) {
            if (item is ChatRowItem && item.task.message.id == event.messageId) {
                existing.add(item)
                searching = false
                continue
            }
            // Once a matching row has been seen, the first non-matching row ends the scan, so
            // later rows with this id are left untouched.
            if (!searching) break
        }
        // No rows for the event's message means nothing to rebuild.
        if (existing.isEmpty()) return

        val task = (existing.first() as ChatRowItem).task
        val updatedItems = MessageItemFactory.buildItems(
            context = context,
            mediaStorage = mediaStorage,
            task = task.copy(eventTask = extras),
            chatParameters = chatParameters,
            user = resources.window.tokenId,
            previousTask = (scope.items.getOrNull(scope.items.indexOf(existing.last()) + 1) as? ChatRowItem)?.task
        )
        // Replaces existing.size rows starting at the first matching row, and updatedItems may
        // hold more or fewer rows than it replaces.
        scope.append(
            Operation.replace(
                items = updatedItems,
                to = existing.first(),
                range = existing.size
            )
        )
        updateUnreadMarker(scope, updatedItems)
    }

    private fun findMessageTask(scope: ListDataSource.ItemScope<DecoratedItem<*>>, messageId: Long): MessageTask? {
        return scope.items.firstOrNull { it is ChatRowItem && it.task.message.id == messageId }?.let {
            (it as ChatRowItem).task
        }
    }

    private fun hasReply(scope: ListDataSource.ItemScope<DecoratedItem<*>>, message: Message): Boolean {
        return scope.items.any { it is MessageReplyItem && it.parentSource.parentId == message.id }
    }

    private suspend fun updateParentReplies(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        message: Message,
        result: LoadResult.Success<User>
    ) {
        val parent = message.asParentMessage(result.payload)
        // Every reply quoting this message is updated, not only the first.
        for (item in scope.items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (item.parentSource.parentId == message.id) {
                item.parentSource.update(parent)
            }
        }
    }

    private suspend fun handleNewMessages(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        result: LoadResult.Success<List<Message>>
    ) {
        // Sorting with MessageSort comes before item building, so the reset list follows that
        // order and not the payload's.
        val messages = result.payload.sortedWith(MessageSort)
        val items = createMessageItems(messages)
        scope.append(Operation.reset(items))
        updateUnreadMarker(scope, items)
        // A reset list is scrolled to position 0 with offset 1.
        events.emit(ScrollToPositionRequest(position = 0, offset = 1))
    }

    private suspend fun handleMessageUpdate(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        messageId: Long,
        result: LoadResult.Success<Message>
    ) {
        // Only the first contiguous run of rows belonging to the message is taken.
        val existing = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in scope.items) {
            if (item is ChatRowItem && item.task.message.id == messageId) {
                existing.add(item)
                searching = false
                continue
            }
            if (!searching) break
        }
        // With no row for this message in the list, the updated message is still sent on as a
        // parent result.
        if (existing.isEmpty()) {
            sendParentResult(result.payload)
            return
        }

        val task = (existing.first() as ChatRowItem).task
        val updatedItems = MessageItemFactory.buildItems(
            context = context,
            mediaStorage = mediaStorage,
            task = task.copy(message = result.payload),
            chatParameters = chatParameters,
            user = resources.window.tokenId,
            previousTask = (scope.items.getOrNull(scope.items.indexOf(existing.last()) + 1) as? ChatRowItem)?.task
        )
        scope.append(
            Operation.replace(
                items = updatedItems,
                to = existing.first(),
                range = existing.size
            )
        )
        updateUnreadMarker(scope, updatedItems)
        // Sent after the rows are replaced, so replies quoting this message get the new payload on
        // both paths.
        sendParentResult(result.payload)
    }

    // -- HELPERS --------------------------------------------------------------------------------------------------------

    // Check that never reports a reached end.
    private val alwaysFalse: (List<DecoratedItem<*>>, List<DecoratedItem<*>>) -> Boolean =
        { before, after -> false }

    // True when the loaded page holds at least a full page of messages.
    private fun fullPageCheck(
        result: LoadResult<List<Message>>
    ): (List<DecoratedItem<*>>, List<DecoratedItem<*>>) -> Boolean =
        { _, _ -> (result.data ?: emptyList()).size >= pageSize }
}
