/*
 * Identifies a chat to send into by its id, with an optional contact kind and username.
 */
package co.quateto.inbox.model

import com.belbero.model.inbox.InboxContactKind
import com.belbero.model.inbox.InboxRequest

data class InputChannel(
    val chatId: Long,
    val kind: InboxContactKind?,
    val username: String?,
) {
    companion object {
        /**
         * Keeps only chatId; kind and username are left null.
         */
        fun fromRequest(request: InboxRequest): InputChannel = InputChannel(
            chatId = request.chatId,
            username = null,
            kind = null
        )
    }
}
