/*
 * Describes one email entry in the inbox, whose contact and preview are filled in later through
 * the two deferreds. The avatar flow and isOutgoing both wait on previews, and each treats a
 * preview in the SENT mailbox as outgoing and any other mailbox as the default case.
 */
package co.quateto.inbox.model

import app.inbox.MessageIcons
import com.belbero.model.AbstractGlideImage
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.email.EmailPreview
import com.belbero.model.email.Mailbox
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class EmailInboxTask(
    override val inbox: InboxRequest,
    override val isUnread: Boolean,
) : InboxTask {
    override val contact = CompletableDeferred<InboxContact>()
    val previews = CompletableDeferred<EmailPreview>()
    override val iconRes = 0

    override val avatar: Flow<AbstractGlideImage> = flow {
        val icon = when (previews.await().mailbox) {
            Mailbox.SENT -> MessageIcons.emailSent
            else -> MessageIcons.emailDefault
        }
        emit(ResourcePlaceholderGlideImage("", icon))
    }

    override suspend fun isOutgoing() = previews.await().mailbox == Mailbox.SENT
}
