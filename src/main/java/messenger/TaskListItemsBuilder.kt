/*
 * Turns message tasks into list items through MessageItemFactory, reading the context, media
 * loader, user id and chat parameters from the data source on every call.
 */
package messenger

import app.chat3.MessageItemFactory
import app.di2.tokenId
import app.items3.DecoratedItem
import app.task.MessageTask

internal class TaskListItemsBuilder(
    private val dataSource: MessagesDataSource
) : (List<MessageTask>, MessageTask?) -> List<DecoratedItem<*>> {
    /**
     * The optional task is passed on as notSeenRoot, and null passes none; values are read on each
     * call, so they always reflect the data source's current state.
     */
    override fun invoke(
        tasks: List<MessageTask>,
        task: MessageTask?
    ): List<DecoratedItem<*>> = MessageItemFactory.buildItemsForList(
        appContext = dataSource.contextOf(),
        imageLoader3 = dataSource.mediaLoaderOf(),
        tasks,
        userId3 = dataSource.sessionOf().token.tokenId(),
        chatParameters3 = dataSource.chatParametersOf(),
        notSeenRoot = task
    )
}
