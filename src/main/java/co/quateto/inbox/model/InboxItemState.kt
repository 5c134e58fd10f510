package co.quateto.inbox.model

import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import app.inbox.MessageIcons
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flowOf

class InboxItemState(private val inbox: InboxRequest, private val enabled: Boolean) : InboxTask {

    /**
     * Single-value flow: each collector receives one placeholder image, then completion.
     */
    private val placeholderFlow = flowOf(ResourcePlaceholderGlideImage("", MessageIcons.placeholder))
    /**
     * Handed out as is by getContact; this class never completes it.
     */
    private val contactState = CompletableDeferred<InboxContact>()
    private var unreadCount: Int = 0

    override fun getIconRes() = unreadCount

    override fun isUnread() = enabled

    override fun getInboxRequest() = inbox

    override fun getAvatar() = placeholderFlow

    override suspend fun isOutgoing() = false

    override fun getContact() = contactState
}
