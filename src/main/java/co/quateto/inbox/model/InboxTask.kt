/*
 * Common shape of the inbox entry types; being sealed, its implementations must live in the same
 * module and package, so a when over InboxTask can be exhaustive.
 */
package co.quateto.inbox.model

import androidx.annotation.DrawableRes
import com.belbero.model.AbstractGlideImage
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow

sealed interface InboxTask {
    val inbox: InboxRequest
    val avatar: Flow<AbstractGlideImage>

    @get:DrawableRes
    val iconRes: Int
    val isUnread: Boolean
    val contact: CompletableDeferred<InboxContact>
    suspend fun isOutgoing(): Boolean
    /** The request of this task ([inbox]) under the names its callers use. */
    val request: InboxRequest get() = inbox
    val inboxRequest: InboxRequest get() = inbox
}
