/*
 * Describes one call entry in the inbox, whose contact and call are filled in later by completing
 * the two deferreds. The avatar flow and isOutgoing both suspend on calls, so neither can finish
 * until that deferred is completed.
 */
package co.quateto.inbox.model

import app.inbox.MessageIcons
import com.belbero.model.AbstractGlideImage
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CallInboxTask(
    override val inbox: InboxRequest,
    override val isUnread: Boolean
) : InboxTask {

    override val contact = CompletableDeferred<InboxContact>()
    val calls = CompletableDeferred<Call>()

    override val iconRes = 0

    override val avatar: Flow<AbstractGlideImage> = flow {
        // A null direction falls back to the default call icon; for example, an OUTGOING call
        // yields callOutgoing.
        val icon = when (calls.await().direction) {
            null -> MessageIcons.callDefault
            CallDirection.INCOMING -> MessageIcons.callIncoming
            CallDirection.OUTGOING -> MessageIcons.callOutgoing
        }
        emit(ResourcePlaceholderGlideImage("", icon))
    }

    override suspend fun isOutgoing() = calls.await().direction == CallDirection.OUTGOING
}
