/*
 * Wraps an Organization as a ClientInboxSource that carries only its tags: it has no contact ids,
 * both flows are empty, and userId is fixed at -1, so contactDetails on it emits one empty list.
 */
package app.inbox2

import com.belbero.model.contact.Organization
import com.belbero.model.inbox.InboxContact
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class OrganizationTask(
    val organization: Organization,
    override val tags: List<Tag>
) : ClientInboxSource {
    override val contactIds: List<Long> get() = emptyList()
    override val contactsFlow: Flow<List<InboxContact>> = emptyFlow()
    override val userFlow: Flow<User> = emptyFlow()

    override val clientId: Long get() = organization.id
    override val userId: Long get() = -1
}
