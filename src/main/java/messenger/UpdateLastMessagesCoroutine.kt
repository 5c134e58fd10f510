/*
 * Appends a batch of freshly loaded messages to the list. The messages go to a
 * BatchMessageOperation, which calls back into itemsCreator to build list items from messages that
 * the data source decorates first. The context, media loader, user id and chat parameters are read
 * when items are created, not when the operation is built.
 */
package messenger

import app.chat3.MessageItemFactory
import app.di2.tokenId
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.task.MessageTask
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import messenger.operation.BatchMessageOperation

private suspend fun ListDataSource.ItemScope<DecoratedItem<*>>.updateLastMessages(
    result: LoadResult<List<Message>>,
    dataSource: MessagesDataSource
) {
    // A suspend lambda lets the operation choose which messages and which notSeenRoot to build
    // items for.
    val itemsCreator: suspend (List<Message>, MessageTask?) -> List<DecoratedItem<*>> = { messages, notSeenRoot ->
        MessageItemFactory.buildItemsForList(
            appContext = dataSource.contextOf(),
            imageLoader3 = dataSource.mediaLoaderOf(),
            messages = dataSource.dispatchDecorations(messages),
            userId3 = dataSource.sessionOf().token.tokenId(),
            chatParameters3 = dataSource.chatParametersOf(),
            notSeenRoot = notSeenRoot
        )
    }
    appendItems(
        BatchMessageOperation(
            messages = (result as LoadResult.Success<List<Message>>).payload,
            params = dataSource.chatParametersOf(),
            conversationId = dataSource.sessionOf().token.tokenId(),
            itemsCreator = itemsCreator
        )
    )
}
