/*
 * Turns each Chat from the source into a ChatOptions. The flags are copied straight from chat
 * fields: isVisible from personal, isLocked from channel, and isFavorite is true only for the
 * DISCUSSION subtype.
 */
package chat.component

import co.quateto.core.model.Chat
import co.quateto.core.model.ChatPermissions
import co.quateto.core.model.SubTypeChat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatInfoFlow(private val source: Flow<Chat>) : Flow<ChatOptions> {
    override suspend fun collect(collector: FlowCollector<ChatOptions>) {
        source.collect { chat ->
            val permissions = chat.permissions ?: ChatPermissions()
            collector.emit(
                ChatOptions(
                    isVisible = chat.personal,
                    isLocked = chat.channel,
                    isFavorite = chat.chatSubtype == SubTypeChat.DISCUSSION,
                    permissions = permissions,
                )
            )
        }
    }
}
