package messenger

import app.config.AppSettings
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.task.MessageTask
import chat.component.ThreadComponentApi
import com.belbero.model.message.Message
import kotlinx.coroutines.flow.Flow

/** The screen's presenter, as [ChatScreen.getPresenterFromScreen] gives it. */
internal fun ChatScreen.getPresenterFromScreen(): ChatViewModel = ChatScreen.getPresenterFromScreen(this)

/** The thread the task's message opens ([MessageTask.threadTask]). */
internal val MessageTask.thread get() = threadTask

/** The message the thread hangs on ([ThreadComponentApi.messageFlow]). */
internal fun ThreadComponentApi.observeMessage(): Flow<Message> = messageFlow

/** The signed-in user's token store ([AppSettings.settingsService]). */
internal val AppSettings.token get() = settingsService

/** [ListDataSource.ItemScope.append] under the name the data source's last-messages step calls. */
internal suspend fun ListDataSource.ItemScope<DecoratedItem<*>>.appendItems(operation: Operation<DecoratedItem<*>>) = append(operation)
