package app.message.actions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import app.chat2.ChatRepository
import app.chat2.MessageRepository
import app.messenger.ui.MessageMenuDialog
import app.navigation.RequestResult
import app.parcel.EntityLink
import app.parcel.IntentParcel
import app.repository2.ImportantRepository
import app.ui3.DeeplinkAction
import app.ui3.DismissAction
import app.ui3.ToastMessage
import app.user.UserRepository
import co.quateto.gap.R
import com.belbero.model.message.Message
import com.belbero.model.message.UserReaction
import com.belbero.networking.LoadResult
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The message actions done on the server (delete, edit, important, reactions, read); each gives
 * the result the screen shows: nothing on success, the server's message as a toast on failure.
 */
class DefaultMessageService : MessageService, KoinComponent {

    private val context: Context by inject()
    private val messageRepository: MessageRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val importantRepository: ImportantRepository by inject()
    private val userRepository: UserRepository by inject()

    override suspend fun deleteMessage(message: Message): RequestResult =
        messageRepository.messageService().removeMessage(message.id).toAction()

    override suspend fun editMessage(message: Message, text: String): RequestResult =
        messageRepository.messageService().sendMessage(message.copy(content = text)).toAction()

    override suspend fun pinMessage(message: Message): RequestResult =
        importantRepository.important(message.id).toAction()

    /** The text goes on to be shared into another chat: the share screen's chat picker opens with it. */
    override suspend fun forwardMessage(message: Message): RequestResult = DeeplinkAction(
        IntentParcel(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message.content))
    )

    /** [id] is a message id, or a link ending with one; it opens that message in its chat. */
    override suspend fun fetchMessageById(id: String): RequestResult {
        val messageId = id.substringAfterLast('/').toLongOrNull() ?: return DismissAction
        return when (val result = messageRepository.fetchMessage(messageId)) {
            is LoadResult.Success -> DeeplinkAction(EntityLink(result.payload.chatId, -1, messageId))
            else -> result.toAction()
        }
    }

    override suspend fun markMessageRead(message: Message): RequestResult =
        chatRepository.markAsRead(message.chatId).toAction()

    /** The users who reacted, each with their reactions; users not known yet are loaded. */
    override suspend fun getReactions(message: Message, onlyCache: Boolean): List<UserReaction> =
        message.reactions.groupBy { it.userId }.mapNotNull { (userId, reactions) ->
            userRepository.getUser(userId)?.let { UserReaction(it, reactions) }
        }

    override suspend fun addReaction(message: Message, reaction: String): RequestResult =
        messageRepository.addReaction(message.id, reaction).toAction()

    override suspend fun removeReaction(message: Message, reaction: String): RequestResult =
        messageRepository.removeReaction(message.id, reaction).toAction()

    /** The long-press menu copies the message's text; a message without text has no menu. */
    override suspend fun getMenu(message: Message, isSelf: Boolean): List<MessageMenuDialog.Item> {
        if (message.content.isBlank()) return emptyList()
        return listOf(
            MessageMenuDialog.Item(R.string.message_copy) {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard.setPrimaryClip(ClipData.newPlainText(null, message.content))
            }
        )
    }

    private fun LoadResult<*>.toAction(): RequestResult = when (this) {
        is LoadResult.Failure -> ToastMessage(text = message ?: error.message)
        else -> DismissAction
    }
}
