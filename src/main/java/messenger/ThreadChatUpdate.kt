/*
 * Appends a thread label operation to a list scope, built from the loaded chat's payload and the
 * data source's thread state.
 */
package messenger

import app.items3.ListDataSource
import app.items3.DecoratedItem
import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult
import messenger.operation.ThreadLabelOperation

/**
 * Appends a thread label for the loaded chat.
 */
internal class ThreadChatUpdate(
  private val result: LoadResult.Success<Chat>,
  private val dataSource: MessagesDataSource
) {

  suspend operator fun invoke(scope: ListDataSource.ItemScope<DecoratedItem<*>>) {
    // The thread state value is read when invoked, not when this object is constructed.
    scope.append(ThreadLabelOperation(result.payload, dataSource.threadStateOf().value))
  }
}
