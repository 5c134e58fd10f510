/*
 * Describes an inbox entry for a message from an external messenger, choosing icons by the kind of
 * the request's last message. iconRes is fixed when the object is built, while the avatar flow
 * waits on contact and isOutgoing waits on messages.
 */
package co.quateto.inbox.model

import app.inbox.MessageIcons
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.MessageDirection
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flow

class ExternalMessageInboxTask(
    override val inbox: InboxRequest,
    override val isUnread: Boolean
) : InboxTask {

    override val contact = CompletableDeferred<InboxContact>()
    val messages = CompletableDeferred<ExternalMessage>()

    /**
     * Computed once at construction from lastMessage; a null last message or any unlisted kind
     * gives 0.
     */
    override val iconRes = when (inbox.lastMessage?.kind) {
        MessageKind.WHATSAPP,
        MessageKind.PERSONAL_WHATSAPP -> MessageIcons.messageWhatsapp

        MessageKind.TELEGRAM -> MessageIcons.messageTelegram
        MessageKind.INSTAGRAM -> MessageIcons.messageInstagram
        MessageKind.AVITO -> MessageIcons.messageAvito
        MessageKind.VK -> MessageIcons.messageVk

        else -> 0
    }

    override val avatar = flow {
        // Null or unlisted kinds fall back to avatarDefault, and this icon also stays the
        // placeholder for the loaded avatar.
        val icon = when (inbox.lastMessage?.kind) {
            MessageKind.TELEGRAM -> MessageIcons.avatarTelegram
            MessageKind.INSTAGRAM -> MessageIcons.avatarInstagram
            MessageKind.WHATSAPP,
            MessageKind.PERSONAL_WHATSAPP -> MessageIcons.avatarWhatsapp

            MessageKind.AVITO -> MessageIcons.avatarAvito
            MessageKind.VK -> MessageIcons.avatarVk

            else -> MessageIcons.avatarDefault
        }

        // Show the placeholder while the contact is still loading
        if (!contact.isCompleted) {
            emit(ResourcePlaceholderGlideImage("", icon))
        }

        // A null avatarUrl is replaced by an empty string; if contact was already complete, this
        // is the only emission.
        emit(ResourcePlaceholderGlideImage(contact.await().avatarUrl ?: "", icon))
    }

    override suspend fun isOutgoing() = messages.await().direction == MessageDirection.OUTGOING
}
