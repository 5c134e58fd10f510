/*
 * Turns three input flows (typed text, current attachments and the input channel) into composer
 * restrictions, each mapping a contact or message kind to a MessagingPolicy whose flags decide
 * what is allowed. Both restriction flows are built with combine, so they emit nothing until every
 * source has emitted once, then recompute on each new emission without keeping state.
 */
package app.inbox

import co.quateto.inbox.model.InputChannel
import co.quateto.inbox.model.MessagingPolicy
import com.belbero.model.attachment.Attach
import com.belbero.model.attachment.AttachType
import com.belbero.model.inbox.InboxContactKind
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

internal class MessengerRules(
    content: Flow<String>,
    attachments: Flow<List<Attach>>,
    inputChannel: Flow<InputChannel?>,
) {
    // Reason why the text input is restricted for the current attachments, or null if it is not.
    val inputRestriction = combine(
        attachments,
        contactKinds(inputChannel.map { it?.kind }),
    ) { attachments, contactKind ->
        val (images, files) = attachments.partition { it.attachType == AttachType.IMAGE }

        when {
            // Images are checked before files, so with both an image and a file attached and
            // neither allowed alongside text, DisabledReason wins over MissingReason.
            images.isNotEmpty() && !contactKind.allowsTextWithImage -> {
                InboxReason.DisabledReason
            }

            files.isNotEmpty() && !contactKind.allowsTextWithFile -> {
                InboxReason.MissingReason
            }

            else -> null
        }
    }

    // Kind of attachments that may still be added given the typed text and the channel's policy.
    val attachmentsRestriction = combine(
        content,
        attachments,
        contactKinds(inputChannel.map { it?.kind }),
    ) { content, _, contactKind ->
        val isSendingFiles = contactKind.allowsFiles &&
                (content.isBlank() || contactKind.allowsTextWithFile)
        // Typed text only blocks a kind when the policy forbids mixing; for example, content "hi"
        // with allowsImages true and allowsTextWithImage false gives false, while blank content
        // gives true.
        val isSendingImages = contactKind.allowsImages &&
                (content.isBlank() || contactKind.allowsTextWithImage)

        // Files take precedence: when both kinds are allowed, only AnyType is reported.
        when {
            isSendingFiles -> AcceptType.AnyType
            isSendingImages -> AcceptType.ImageType
            else -> AcceptType.NoneType
        }
    }

    /**
     * Editing is decided by the message's own kind, not by the currently selected input channel.
     */
    fun canEditMessage(message: Message): Boolean {
        return mapMessageKind(message.kind).allowsEditing
    }

    companion object {
        /**
         * A null kind, when no channel is selected, falls into the else branch and gets DEFAULT.
         */
        private fun contactKinds(kind: Flow<InboxContactKind?>) = kind.map {
            when (it) {
                InboxContactKind.WHATSAPP -> MessagingPolicy.WHATSAPP
                InboxContactKind.TELEGRAM -> MessagingPolicy.TELEGRAM
                InboxContactKind.INSTAGRAM -> MessagingPolicy.INSTAGRAM
                InboxContactKind.VK -> MessagingPolicy.VK
                InboxContactKind.AVITO -> MessagingPolicy.AVITO
                InboxContactKind.PERSONAL_WHATSAPP -> MessagingPolicy.PERSONAL_WHATSAPP
                else -> MessagingPolicy.DEFAULT
            }
        }

        /**
         * Same six-way mapping as contactKinds but keyed on MessageKind; any other kind gets
         * DEFAULT.
         */
        private fun mapMessageKind(kind: MessageKind) = when (kind) {
            MessageKind.WHATSAPP -> MessagingPolicy.WHATSAPP
            MessageKind.TELEGRAM -> MessagingPolicy.TELEGRAM
            MessageKind.INSTAGRAM -> MessagingPolicy.INSTAGRAM
            MessageKind.VK -> MessagingPolicy.VK
            MessageKind.AVITO -> MessagingPolicy.AVITO
            MessageKind.PERSONAL_WHATSAPP -> MessagingPolicy.PERSONAL_WHATSAPP
            else -> MessagingPolicy.DEFAULT
        }
    }
}
