package chat.component

import co.quateto.core.model.Chat
import com.belbero.model.message.Message
import kotlinx.coroutines.flow.Flow
import co.quateto.core.model.NotificationEvent

/**
 * Exposes a thread's id together with flows of its chat and message.
 */
interface ThreadComponentApi {
    val chatFlow: Flow<Chat>
    val threadId: Long
    val messageFlow: Flow<Message>

    /** A socket event seen by the chat's message list; a thread's flows need nothing from it. */
    suspend fun onNotification(event: NotificationEvent) = Unit
}
