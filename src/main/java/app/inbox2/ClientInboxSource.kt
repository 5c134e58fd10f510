/*
 * Read-only view of a client's inbox: its ids and tags, plus its contact list and user delivered
 * as flows.
 */
package app.inbox2

import com.belbero.model.inbox.InboxContact
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow

interface ClientInboxSource {
    val clientId: Long
    val userId: Long
    val contactIds: List<Long>
    val tags: List<Tag>
    val contactsFlow: Flow<List<InboxContact>>
    val userFlow: Flow<User>
}
