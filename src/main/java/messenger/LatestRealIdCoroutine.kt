/*
 * Finds the message id of the first chat row in the list that holds a positive id.
 */
package messenger

import app.chat3.ChatRowItem
import app.items3.DecoratedItem
import app.items3.ListDataSource

private fun ListDataSource.ItemScope<DecoratedItem<*>>.latestRealId(): Long {
    val item = items.firstOrNull { item -> item is ChatRowItem && item.task.message.id > 0 } as? ChatRowItem
    // Yields -1 when no row qualifies, for example when every row's message id is zero or
    // negative.
    return item?.task?.message?.id ?: -1L
}
