/*
 * Implements InboxTask over a request with fixed answers: isUnread echoes the constructor flag,
 * isOutgoing is always false, and the avatar flow emits one placeholder image.
 */
package co.quateto.inbox.model

import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import app.inbox.MessageIcons
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flowOf

class InboxItemState(override val inbox: InboxRequest, private val enabled: Boolean) : InboxTask {

    /**
     * Built once per instance, so every collector of avatar gets the same one-item flow.
     */
    private val placeholderFlow = flowOf(ResourcePlaceholderGlideImage("", MessageIcons.placeholder))
    /**
     * Handed out as is by contact; this class never completes it.
     */
    private val contactState = CompletableDeferred<InboxContact>()
    /**
     * Never reassigned, so iconRes always reports 0.
     */
    private var unreadCount: Int = 0

    override val iconRes get() = unreadCount

    override val isUnread get() = enabled

    override val avatar get() = placeholderFlow

    override suspend fun isOutgoing() = false

    override val contact get() = contactState
}
