/*
 * Reports whether a list scope already holds a chat row whose task thread belongs to the given
 * chat id.
 */
package messenger

import app.items3.ListDataSource
import app.items3.DecoratedItem
import app.chat3.ChatRowItem

internal class HasThreadPredicate(
  private val chatId: Long
) {

  suspend operator fun invoke(scope: ListDataSource.ItemScope<DecoratedItem<*>>): Boolean =
    scope.items.any { it is ChatRowItem && it.task.thread?.chatId == chatId }
}
