/*
 * Resolves which chat a message's thread leads to and forwards opened messages to the data source
 * for reading.
 */
package app.threads

import app.chat2.ChatRepository
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.ParentEntityType
import com.belbero.model.message.Message
import org.koin.core.component.inject

class ThreadsViewModel : TaggedCoroutineHost() {

    private val threadRepository: ChatRepository by inject()

    /**
     * Built on the host's coroutine scope, so its loading runs there.
     */
    val dataSource = ThreadsDataSource(scope)

    suspend fun resolveThread(message: Message): TimeRange? {
        val threadId = message.threadId
        // A thread ID whose parent chat is found wins. Otherwise the message's own chat is looked
        // up for its parent entity, and no parent gives null.
        if (threadId != null) {
            val parentChatId = threadRepository.findChatIdByParentEntity(threadId, ParentEntityType.THREAD)
            if (parentChatId != null) return TimeRange(threadId, parentChatId)
        }
        val parentEntityId = threadRepository.getParentEntityId(message.chatId) ?: return null
        return TimeRange(parentEntityId, message.chatId)
    }

    fun openMessage(message: Message) {
        dataSource.read(message)
    }

}
