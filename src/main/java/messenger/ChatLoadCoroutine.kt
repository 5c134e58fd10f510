/*
 * Suspends until the chat flow emits, then returns that first value; the chat parameters must be
 * PlainChat, or the cast throws.
 */
package messenger

import co.quateto.core.model.Chat
import com.belbero.model.chat.ChatParameters
import kotlinx.coroutines.flow.first

private suspend fun MessagesDataSource.loadChat(): Chat {
    return threadRepositoryOf().observeChat((chatParametersOf() as ChatParameters.PlainChat).chatId).first()
}
